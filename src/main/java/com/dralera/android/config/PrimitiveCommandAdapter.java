/*
 * Shows an in-memory list of CommandItem objects with nearly the same per-type binding as the
 * gesture list, but with no cursor or selection. A tap reports the item's position and fields to
 * the listener, and moveItem reorders the list in place and animates the move. Stable ids come
 * from each item's hashCode, which CommandItem does not override, so an item keeps its id as it
 * moves.
 */
package com.dralera.android.config;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.widget.DevStateView;

import java.net.URISyntaxException;
import java.util.ArrayList;

public final class PrimitiveCommandAdapter extends RecyclerView.Adapter {
	
	/**
	 * May be null, in which case taps are ignored.
	 */
	OnPrimitiveActionListener listener;
	/**
	 * Held by reference, so moveItem reorders the caller's own list.
	 */
	ArrayList<CommandItem> items;
	
	public PrimitiveCommandAdapter(ArrayList<CommandItem> items) {
		this.items = items;
		// Stable ids must be enabled before observers attach; getItemId supplies them.
		setHasStableIds(true);
	}

	public static final class PrimitiveViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconView;
		public ImageView rightIconView;
		public TextView titleView;
		public DevStateView summaryView;
		
		public PrimitiveViewHolder(View itemView, ImageView icon, ImageView rightIcon, TextView title, DevStateView summary) {
			super(itemView);
			this.iconView = icon;
			this.rightIconView = rightIcon;
			this.titleView = title;
			this.summaryView = summary;
		}
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.primitive_cmd_item_layout, parent, false);
		final PrimitiveViewHolder holder = new PrimitiveViewHolder(
				v,
				(ImageView) v.findViewById(R.id.icon),
				(ImageView) v.findViewById(R.id.right_icon),
				(TextView) v.findViewById(R.id.title),
				(DevStateView) v.findViewById(R.id.summary));
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, so it follows moves.
				final int position = holder.getAdapterPosition();
				if(position == RecyclerView.NO_POSITION)
					return;
				final CommandItem item = items.get(position);
				if(listener != null)
					listener.onItemClicked(position, item.type, item.argument, item.icon);
			}
		});
		
		return holder;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		PrimitiveViewHolder holder = (PrimitiveViewHolder) viewHolder;
		CommandItem item = items.get(position);
		
		int actionType = item.type;
		String actionArgs = item.argument;
		byte[] icon = item.icon;
		
		// The color filter set on the ImageView for tinted types stays on a reused holder, so
		// types 0, 1, 9 and 10 clear it first.
		switch(actionType) {
		case 0:
		case 1:
			holder.iconView.clearColorFilter();
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			
			Intent intent = null;
			try {
				// A malformed URI is reported and the intent stays null for the binder.
				intent = Intent.parseUri(actionArgs, 0);
			} catch(URISyntaxException e) {
				ActionUtils.reportException(e, actionArgs);
			}
			// The right icon is passed as null because it stays hidden for these types.
			if(actionType == 0)
				ActionUtils.bindIntentView(holder.iconView, null, holder.titleView, intent, AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
			else
				ActionUtils.bindShortcutView(holder.iconView, null, holder.titleView, intent, icon);
			break;
		case 2:
			holder.summaryView.setVisibility(View.GONE);
			holder.rightIconView.setVisibility(View.VISIBLE);
			// Set on the ImageView before binding, so the filter applies to whatever drawable the
			// binder then sets.
			holder.iconView.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
			ActionUtils.bindToggleView(holder.iconView, holder.rightIconView, holder.titleView, actionArgs);
			
			break;
		case 3:
			holder.summaryView.setVisibility(View.VISIBLE);
			holder.rightIconView.setVisibility(View.GONE);
			holder.iconView.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
			ActionUtils.bindDevSettingView(holder.iconView, holder.titleView, holder.summaryView, actionArgs);
			break;
		case 4:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			holder.iconView.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
			ActionUtils.bindMediaCtrlView(holder.iconView, holder.titleView, actionArgs);
			break;
		case 5:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			holder.iconView.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
			ActionUtils.bindUtilView(holder.iconView, holder.titleView, actionArgs);
			break;
		case 8:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			holder.iconView.setColorFilter(0x8A000000, PorterDuff.Mode.MULTIPLY);
			ActionUtils.bindBatchView(holder.iconView, holder.titleView, actionArgs);
			break;
		case 9:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			holder.iconView.clearColorFilter();
			ActionUtils.bindPimView(holder.iconView, holder.titleView, actionArgs);
			break;
		case 10:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			holder.iconView.clearColorFilter();
			ActionUtils.bindSocialView(holder.iconView, holder.titleView, actionArgs);
			break;
		}
	}

	@Override
	public final int getItemCount() {
		// Zero for a null list.
		return items != null ? items.size() : 0;
	}
	
	@Override
	public final long getItemId(int position) {
		// The same object gives the same id wherever it sits in the list.
		return items.get(position).hashCode();
	}
	
	/**
	 * Does nothing if either position is out of range; e.g., [A, B, C] with moveItem(0, 2):
	 * removing A gives [B, C], inserting at 2 gives [B, C, A], matching notifyItemMoved(0, 2).
	 */
	public final void moveItem(int fromPos, int toPos) {
		int check = Math.max(fromPos, toPos);
		if(Math.min(fromPos, toPos) >= 0 && check < items.size()) {
			CommandItem temp = items.remove(fromPos);
			items.add(toPos, temp);
			
			notifyItemMoved(fromPos, toPos);
		}
	}
	
	/**
	 * Reports a tap with the item's position and its stored type, argument and icon.
	 */
	public interface OnPrimitiveActionListener {
		public void onItemClicked(int position, int actionType, String actionArgs, byte[] icon);
	}
}
