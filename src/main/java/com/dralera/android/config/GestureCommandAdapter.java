/*
 * Shows rows from a database Cursor of gesture commands in a RecyclerView, binding each row by its
 * actionType and drawing its gesture code. Reads go through one shared cursor by moving its
 * position, so getItemId, getCommand and the delete loop each reposition it before reading. A long
 * press opens a support ActionMode, and a SparseBooleanArray of selected positions drives both row
 * activation and the mode's title count. Its delete item sends the selected ids to DbIntentService
 * and, while the service runs, broadcasts their gesture codes. swapCursor and the DataSetObserver
 * keep cursorValid in step with the current cursor and refresh the list.
 */
package com.dralera.android.config;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.gesture.GestureView;
import com.dralera.android.widget.DevStateView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class GestureCommandAdapter extends RecyclerView.Adapter {
	
	/**
	 * Hosts the action mode and supplies strings, the content resolver and the context for the
	 * service and broadcast intents.
	 */
	android.support.v7.app.AppCompatActivity activity;
	
	/**
	 * Shared by every read; getItemId and getCommand change its position, so values must be read
	 * right after a move.
	 */
	Cursor cursor;
	/**
	 * False when no cursor was given, after swapCursor(null), or after the observer reports
	 * invalidation; readers then return 0 or null, or throw in getCommand.
	 */
	boolean cursorValid;
	
	/**
	 * Selected rows keyed by adapter position; toggleSelection stores only true values, so size()
	 * is the selected count shown in the title.
	 */
	SparseBooleanArray selectedItems;
	/**
	 * May be null, in which case taps outside action mode have no effect beyond reading the row.
	 */
	OnCommandActionListener listener;

	private DataSetObserver cursorObserver;
	private int selectionIndex = -1;
	/**
	 * Cached index of the _id column for getItemId, -1 with no cursor; the constructor uses
	 * getColumnIndex, which also gives -1 for a missing column, while swapCursor throws instead.
	 */
	private int idColumn;

	public GestureCommandAdapter(android.support.v7.app.AppCompatActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
		cursorValid = cursor != null;
		
		idColumn = cursorValid ? this.cursor.getColumnIndex("_id") : -1;
		
		// Created before registration so swapCursor can later move the same observer to a new
		// cursor.
		cursorObserver = new CursorDataObserver();
		
		if(this.cursor != null)
			this.cursor.registerDataSetObserver(cursorObserver);
		
		selectedItems = new SparseBooleanArray();
	}
	
	/**
	 * Holds the row's views plus the values last bound to it, and handles long presses itself.
	 */
	public final class CommandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public ImageView iconView;
		public ImageView rightIconView;
		public TextView titleView;
		public DevStateView summaryView;
		public GestureView gestureView;
		int actionType;
		String actionArgs;
		String gestureCode;
		byte[] icon;
		
		public CommandViewHolder(View itemView, ImageView icon, ImageView rightIcon, TextView title, DevStateView summary, GestureView gestureView) {
			super(itemView);
			this.iconView = icon;
			this.rightIconView = rightIcon;
			this.titleView = title;
			this.summaryView = summary;
			this.gestureView = gestureView;
		}

		@Override
		public final boolean onLongClick(View v) {
			// Start action mode only if the user has not already started it before
			if(actionMode == null)
				actionMode = activity.getDelegate().startSupportActionMode(actionModeCallback);
			
			// The mode is started first, so actionMode is non-null when the toggled selection
			// decides whether to retitle or finish it.
			final int position = getAdapterPosition();
			
			// Toggle the selection of the long-pressed item
			toggleSelection(position);
			// e.g., two selected rows give a title built from selected_count with "2"; deselecting
			// the last row finishes the mode, which clears the selection through
			// onDestroyActionMode.
			if(selectedItems.size() > 0)
				actionMode.setTitle(activity.getString(R.string.selected_count, Integer.toString(selectedItems.size())));
			else
				actionMode.finish();
			
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
		
		/**
		 * Row taps are handled by the listener set in onCreateViewHolder, not by this method.
		 */
		@Override
		public final void onClick(View v) {
		}
	}
	
	/**
	 * Non-null only while multi-select is active; set by the first long press and reset in
	 * onDestroyActionMode.
	 */
	android.support.v7.view.ActionMode actionMode;
	android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

		// Runs whether the mode is closed by the user or by finish(), so selection cleanup lives
		// here.
		@Override
		public final void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
			actionMode = null;
			clearSelection();
		}

		@Override
		public final boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.gesture_cmd_context_menu, menu);
			return true;
		}

		// Returning false tells the mode the menu needs no update.
		@Override
		public final boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			return false;
		}

		// Only the delete item is handled; any other item returns false and is left to other
		// handlers.
		@SuppressWarnings("boxing")
		@Override
		public final boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
			boolean result = false;
			
			switch(item.getItemId()) {
			case R.id.del:
				List<Long> cmdIds = new ArrayList<Long>();
				List<String> gestureCodes = new ArrayList<String>();
				// For each selected position the command id and gesture code are collected in
				// matching order; the code is null when the cursor is unusable or the position
				// cannot be reached.
				for(int i = 0; i < selectedItems.size(); i++) {
					if(selectedItems.valueAt(i)) {
						cmdIds.add(GestureCommandAdapter.this.getItemId(selectedItems.keyAt(i)));
						int position = selectedItems.keyAt(i);
						gestureCodes.add(cursorValid && cursor != null && cursor.moveToPosition(position)
								? cursor.getString(cursor.getColumnIndex("gestureCode")) : null);
						String gestureCode = gestureCodes.get(gestureCodes.size() - 1);
						if (gestureCode != null) {
							// Quick menus with items and batch commands have a separately stored
							// item list, deleted as the swipe delete does
							int actionType = cursor.getInt(cursor.getColumnIndex("actionType"));
							String actionArgs = cursor.getString(cursor.getColumnIndex("actionArgs"));
							// && binds tighter than ||, so this means a type 6 row whose first
							// comma-separated field of actionArgs is above zero, or any type 8
							// row; e.g., type 6 with "3,..." deletes its list and "0,..." does
							// not. The cursor is still on this row, since a non-null code means
							// the move succeeded.
							if (actionType == 6 && actionArgs != null && Integer.parseInt(actionArgs.split(",")[0]) > 0
									|| actionType == 8) {
								// The list is named by parseBase4 of the gesture code without its
								// first character, passed as a decimal string.
								ActionUtils.deleteActionList(activity.getContentResolver(),
										Integer.toString(ActionMenus.parseBase4(gestureCode.substring(1))));
							}
						}
					}
				}
				
				// Send all the db ids that should be deleted to the service in one long array
				Intent intent = new Intent(activity.getApplicationContext(), DbIntentService.class);
				// The service gets request type 2 and the ids as a primitive long array, unboxed
				// from the collected list.
				intent.putExtra("dbReqType", 2);
				Long[] toDelete = new Long[cmdIds.size()];
				cmdIds.toArray(toDelete);
				long[] primaryIds = new long[toDelete.length];
				for(int i = 0; i < toDelete.length; i++)
					primaryIds[i] = toDelete[i].longValue();
				intent.putExtra("primaryId", primaryIds);
				activity.startService(intent);
				
				// The broadcast carries request type 3 and every collected gesture code, nulls
				// included; setPackage keeps delivery inside this app.
				if(ActionUtils.isCsServiceRunning(activity)) {
					Intent delIntent = new Intent("com.dralera.android.SVC_CMD");
					delIntent.setPackage(activity.getPackageName());
					delIntent.putExtra("gesture_svc_req_type", 3);
					delIntent.putExtra("gestureCode", gestureCodes.toArray(new String[gestureCodes.size()]));
					activity.sendBroadcast(delIntent);
				}
				
				// finish() then runs onDestroyActionMode, which clears again; the second clear
				// only re-notifies the list.
				clearSelection();
				actionMode.finish();
				
				result = true;
				break;
			default:
				break;
			}
			
			return result;
		}
	};
	
	/**
	 * Refreshes every row, since any of them may lose its activated state.
	 */
	public final void clearSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the key instead of storing false, so every stored value is true.
	 */
	public final void toggleSelection(int position) {
		if(selectedItems.get(position, false))
			selectedItems.delete(position);
		else
			selectedItems.put(position, true);
		
		// With a payload the row is rebound in its own holder, so a row being dragged keeps it
		notifyItemChanged(position, selectedItems);
	}
	
	/**
	 * Returns the adapter's own cursor moved to position, not a copy, so it must be read before
	 * anything else moves it; throws IllegalStateException when the cursor is invalid or the
	 * position is unreachable.
	 */
	private final Cursor getCommand(int position) {
		if(!cursorValid)
			throw new IllegalStateException("this should only be called when the cursor is valid");
		if(!cursor.moveToPosition(position))
			throw new IllegalStateException("couldn't move cursor to position " + position);
		
		return cursor;
	}
	
	/**
	 * Listeners are attached once per holder and look up the position at tap time, so a reused
	 * holder acts on the row it currently shows.
	 */
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gesture_cmd_item_layout, parent, false);
		final CommandViewHolder holder = new CommandViewHolder(
				v,
				(ImageView) v.findViewById(R.id.icon),
				(ImageView) v.findViewById(R.id.right_icon),
				(TextView) v.findViewById(R.id.title),
				(DevStateView) v.findViewById(R.id.summary),
				(GestureView) v.findViewById(R.id.gesture));
		
		// A long press starts the multi-select action mode (in custom order it also lifts the row
		// for a drag, and onMove carries the selection along)
		holder.itemView.setOnLongClickListener(holder);
		holder.itemView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = holder.getAdapterPosition();
						// NO_POSITION means the row was removed or the pending adapter change is
						// not laid out yet.
						if(position == RecyclerView.NO_POSITION)
							return;

						// In action mode a tap toggles selection exactly as the long press does.
						if(actionMode != null) {
							toggleSelection(position);
							if(selectedItems.size() > 0)
								actionMode.setTitle(activity.getString(R.string.selected_count, Integer.toString(selectedItems.size())));
							else
								actionMode.finish();
						} else {
							// Outside action mode the row's columns are read by name from the
							// repositioned cursor and passed to the listener.
							Cursor result = getCommand(position);
							long cmdId = result.getLong(result.getColumnIndex("_id"));
							int actionType = result.getInt(result.getColumnIndex("actionType"));
							String actionArgs = result.getString(result.getColumnIndex("actionArgs"));
							String gestureCode = result.getString(result.getColumnIndex("gestureCode"));
							byte[] icon = result.getBlob(result.getColumnIndex("icon"));
							if(listener != null)
								listener.onCommandClicked(v, cmdId, gestureCode, actionType, actionArgs, icon);
						}
					}
				});
		
		return holder;
	}

	/**
	 * The binder is chosen by actionType; a type outside 0 to 10 skips the switch, and only the
	 * gesture code, holder values and activated state are set.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		CommandViewHolder holder = (CommandViewHolder) viewHolder;
		Cursor result = getCommand(position);
		
		int actionType = result.getInt(result.getColumnIndex("actionType"));
		String actionArgs = result.getString(result.getColumnIndex("actionArgs"));
		String gestureCode = result.getString(result.getColumnIndex("gestureCode"));
		byte[] icon = result.getBlob(result.getColumnIndex("icon"));
		
		switch(actionType) {
		case 0:
		case 1:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			// setImageAlpha exists only from API 16, so older devices use the deprecated
			// setAlpha(int), hence the suppression; full opacity is set because holders are reused
			// between rows.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				holder.iconView.setAlpha(255);
			else
				holder.iconView.setImageAlpha(255);
			
			Intent appIntent = null;
			// A malformed URI is reported and appIntent stays null, which is then passed to the
			// binder.
			try {
				appIntent = Intent.parseUri(actionArgs, 0);
			} catch(URISyntaxException e) {
				ActionUtils.reportException(e, actionArgs);
			}
			// Type 0 takes its icon and label from AppCache; type 1 uses the icon blob stored with
			// the row.
			if(actionType == 0)
				ActionUtils.bindIntentView(holder.iconView, holder.rightIconView, holder.titleView, appIntent, AppCache.getInstance().iconResolver, AppCache.getInstance().labels);
			else
				ActionUtils.bindShortcutView(holder.iconView, holder.rightIconView, holder.titleView, appIntent, icon);
			break;
		case 2:
			holder.summaryView.setVisibility(View.GONE);
			holder.rightIconView.setVisibility(View.VISIBLE);
			ActionUtils.bindToggleView(holder.iconView, holder.rightIconView, holder.titleView, actionArgs);
			
			// mutate() gives this drawable its own state, so the color filter does not reach other
			// drawables from the same resource; the filter is skipped when no drawable was set.
			Drawable iconDrawable = holder.iconView.getDrawable();
			if(iconDrawable != null)
				iconDrawable.mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 3:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.VISIBLE);
			ActionUtils.bindDevSettingView(holder.iconView, holder.titleView, holder.summaryView, actionArgs);
			// The same multiply filter is applied after binding for types 3 to 8, but not for 9
			// and 10.
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 4:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindMediaCtrlView(holder.iconView, holder.titleView, actionArgs);
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 5:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindUtilView(holder.iconView, holder.titleView, actionArgs);
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 6:
			holder.summaryView.setVisibility(View.GONE);
			holder.rightIconView.setVisibility(View.VISIBLE);
			
			ActionUtils.bindQuickMenuView(holder.iconView, holder.rightIconView, holder.titleView, actionArgs);
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 7:
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindSliderView(holder.iconView, holder.rightIconView, holder.titleView, actionArgs);
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 8:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindBatchView(holder.iconView, holder.titleView, actionArgs);
			holder.iconView.getDrawable().mutate().setColorFilter(-1979711488, PorterDuff.Mode.MULTIPLY);
			break;
		case 9:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindPimView(holder.iconView, holder.titleView, actionArgs);
			break;
		case 10:
			holder.rightIconView.setVisibility(View.GONE);
			holder.summaryView.setVisibility(View.GONE);
			ActionUtils.bindSocialView(holder.iconView, holder.titleView, actionArgs);
			break;
		}
		
		// The stored gesture code is drawn without its first character
		holder.gestureView.setGestureCode(gestureCode.substring(1));
		
		// The holder keeps the raw values of the row it currently shows.
		holder.actionType = actionType;
		holder.actionArgs = actionArgs;
		holder.gestureCode = gestureCode;
		holder.icon = icon;
		
		// Handle selections
		holder.itemView.setActivated(selectedItems.get(position, false));
	}

	@Override
	public final int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public final void setHasStableIds(boolean hasStableIds) {
		super.setHasStableIds(hasStableIds);
	}

	@Override
	public final int getItemCount() {
		// Zero while no usable cursor exists, so nothing is read from an invalidated cursor.
		return cursorValid && cursor != null ? cursor.getCount() : 0;
	}
	
	/**
	 * Moves the shared cursor as a side effect; returns 0 when the cursor is unusable or the
	 * position cannot be reached.
	 */
	@Override
	public final long getItemId(int position) {
		return cursorValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(idColumn) : 0;
	}
	
	/**
	 * Returns the previous cursor without closing it, leaving that to the caller, or null when the
	 * same cursor is passed again, in which case nothing is notified.
	 */
	public final Cursor swapCursor(Cursor newCursor) {
		Cursor oldCursor;
		
		if(newCursor == cursor) {
			oldCursor = null;
		} else {
			oldCursor = cursor;
			// The observer moves from the old cursor to the new one, so only the current cursor
			// can change cursorValid.
			if(oldCursor != null && cursorObserver != null)
				oldCursor.unregisterDataSetObserver(cursorObserver);
			cursor = newCursor;
			if(cursor != null) {
				if(cursorObserver != null)
					cursor.registerDataSetObserver(cursorObserver);
				// Throws IllegalArgumentException if the new cursor has no _id column.
				idColumn = newCursor.getColumnIndexOrThrow("_id");
				cursorValid = true;
				notifyDataSetChanged();
			} else {
				idColumn = -1;
				cursorValid = false;
				notifyDataSetChanged();
			}
		}
		
		return oldCursor;
	}

	/**
	 * A change such as a requery marks the cursor usable again, an invalidation such as closing
	 * marks it unusable, and both redraw the whole list.
	 */
	private final class CursorDataObserver extends DataSetObserver {

		@Override
		public final void onChanged() {
			super.onChanged();
			cursorValid = true;
			GestureCommandAdapter.this.notifyDataSetChanged();
		}

		@Override
		public final void onInvalidated() {
			super.onInvalidated();
			cursorValid = false;
			GestureCommandAdapter.this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reports a tap outside action mode with the row's id, gesture code, action type, arguments
	 * and icon blob.
	 */
	public interface OnCommandActionListener {
		public void onCommandClicked(View target, long cmdId, String gestureCode, int actionType, String actionArgs, byte[] icon);
	}
}
