/*
 * Builds a preference-style list by hand: after onCreateView inflates the layout, subclasses call
 * addPreferenceRow once per row. Each call inflates a header or a child row by pref_type, appends
 * it to the container and returns it so the caller can wire up its widgets.
 */
package com.dralera.android.config;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralera.android.R;

/**
 * Rows are appended to fragment_container. listContainer is set only in onCreateView, so addPreferenceRow
 * must not run before the root view exists.
 */
public abstract class PrefListFragment extends android.support.v4.app.Fragment {
	
	private View listContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pref_list_fragment, container, false);
		listContainer = root.findViewById(R.id.fragment_container);
		return root;
	}
	
	/**
	 * pref_type 3 gives a category header with only a title; any other value gives a child row
	 * with a title, an optional summary and widget frames set by type.
	 */
	public final View addPreferenceRow(int pref_type, CharSequence title, CharSequence summary) {
		LayoutInflater inflater = getLayoutInflater();
		
		final View layout;
		if(pref_type == 3) {
			// The container is passed only to supply layout params; the row is attached once, at
			// the end.
			layout = inflater.inflate(R.layout.pref_category, (ViewGroup) listContainer, false);
			final TextView category = (TextView) layout.findViewById(R.id.title);
			category.setText(title);
		} else {
			layout = inflater.inflate(R.layout.pref_child_layout, (ViewGroup) listContainer, false);
			final TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(title);
			
			final TextView summaryView = (TextView) layout.findViewById(R.id.summary);
			if(summary == null)
				summaryView.setVisibility(View.GONE);
			else
				summaryView.setText(summary);
			
			final View widgetFrame1 = layout.findViewById(R.id.widget_frame1);
			final View widgetFrame2 = layout.findViewById(R.id.widget_frame2);
			
			// Type 0 hides both frames, type 1 puts a checkbox in the second, type 2 a checkbox in
			// the first and an image button in the second; other values leave both frames as
			// inflated.
			if(pref_type == 0) {
				widgetFrame2.setVisibility(View.GONE);
				widgetFrame1.setVisibility(View.GONE);
			} else if(pref_type == 1) {
				inflater.inflate(R.layout.widget_checkbox, (ViewGroup) widgetFrame2);
				widgetFrame1.setVisibility(View.GONE);
			} else if(pref_type == 2) {
				inflater.inflate(R.layout.widget_checkbox, (ViewGroup) widgetFrame1);
				inflater.inflate(R.layout.widget_image_button, (ViewGroup) widgetFrame2);
				
				// Reduce the right padding to 4dp
				float paddingNum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
				// e.g., at density 2.0, 4dp is 8.0px; the int cast drops any fraction.
				layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), (int) paddingNum, layout.getPaddingBottom());
			}
		}
		((ViewGroup) listContainer).addView(layout);
		
		return layout;
	}
}
