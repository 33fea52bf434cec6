/*
 * Feeds a list of AppItem objects to a Spinner, filling both the closed view and each drop-down
 * row with the item's label and, when the row layout has an R.id.icon ImageView, its icon. Items
 * with no package name take the icon from this app's resources; others get it through
 * AppItem.loadIcon using the context's PackageManager, and a non-zero iconTint is multiplied over
 * the drawable.
 */
package com.dralera.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dralera.android.R;

import java.util.ArrayList;

public final class AppSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private ArrayList<AppItem> items;
	private LayoutInflater inflater;
	private int viewResId;
	private int dropDownResId;
	private PackageManager packageManager;
	
	/**
	 * A dropDownResId of 0 or below leaves the field at 0, so getDropDownView inflates the
	 * platform simple_spinner_dropdown_item; likewise a viewResId of 0 or below makes getView use
	 * the support dropdown layout.
	 */
	public AppSpinnerAdapter(Context context, int viewResId, int dropDownResId, ArrayList<AppItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.viewResId = viewResId;
		if (dropDownResId > 0) {
			this.dropDownResId = dropDownResId;
		}
		packageManager = context.getPackageManager();
	}
	
	public AppItem getItemAt(int position) {
		return (items != null ? items.get(position) : null);
	}
	
	/**
	 * Linear scan comparing each position's AppItem id; returns -1 if no item matches or the list
	 * is null. For ids 5, 9, 2, id 9 gives position 1.
	 */
	public int getPositionForItemId(int id) {
		int max = getCount();
		for (int i = 0; i < max; i++) {
			if (getItemId(i) == id) return i;
		}
		return -1;
	}
	
	@Override
	public int getCount() {
		return (items != null ? items.size() : 0);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every field below is set again for each position.
		if (convertView == null) {
			// Create new convertView
			if (dropDownResId > 0) {
				convertView = inflater.inflate(dropDownResId, parent, false);
			} else {
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}
		}
		TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
		text1.setText(getItemAt(position).label);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		if (icon != null) {
			AppItem item = getItemAt(position);
			if (item.iconResId > 0) {
				if (item.hasNoPackage()) // internal
					icon.setImageResource(item.iconResId);
				else // external
					icon.setImageDrawable(item.loadIcon(packageManager));
			} else {
				// Clears any icon left from the item a recycled row showed before.
				icon.setImageResource(0);
			}
			Drawable d = icon.getDrawable();
			if (d != null && item.iconTint != 0) {
				// mutate() keeps the colour filter from reaching other drawables loaded from the
				// same resource.
				d.mutate();
				d.setColorFilter(item.iconTint, PorterDuff.Mode.MULTIPLY);
			}
		}
		return convertView;
	}
	
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	@Override
	public long getItemId(int position) {
		return items != null ? items.get(position).id : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Create new convertView
			if (viewResId > 0) {
				convertView = inflater.inflate(viewResId, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
			}
		}
		TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
		text1.setText(getItemAt(position).label);
		
		// Same icon and tint steps as getDropDownView.
		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		if (icon != null) {
			AppItem item = getItemAt(position);
			if (item.iconResId > 0) {
				if (item.hasNoPackage()) // internal
					icon.setImageResource(item.iconResId);
				else // external
					icon.setImageDrawable(item.loadIcon(packageManager));
			} else {
				icon.setImageResource(0);
			}
			Drawable d = icon.getDrawable();
			if (d != null && item.iconTint != 0) {
				d.mutate();
				d.setColorFilter(item.iconTint, PorterDuff.Mode.MULTIPLY);
			}
		}
		return convertView;
	}
}
