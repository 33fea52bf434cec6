/*
 * Shows the stored gesture commands in a list that can be sorted three ways, reordered by dragging
 * and deleted by swiping with undo. A loader queries the gestureCmds table into GestureCmdCursor,
 * a wrapper whose row order can be permuted in memory, and the adapter reads rows through it. A
 * broadcast receiver reloads that same wrapper object whenever a database change is announced,
 * then notifies the adapter for one row or the whole list. The sort type is kept in default shared
 * preferences under gestureCmdsSortType, default 3, and is read again by the loader, the receiver,
 * the menu and the swipe handler. An item decoration draws section titles and row shadows, reading
 * drag and swipe state that the touch helper keeps in fragment fields. Row writes are sent as
 * requests to DbIntentService.
 */
package com.dralera.android.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.contentProvider.ProviderContract;
import com.dralera.android.db.DbIntentService;
import com.dralera.android.db.OmniLauncherDatabase;

import java.util.HashMap;

/**
 * Serves as callbacks for a single loader with id 0; the raw LoaderCallbacks type means results
 * arrive as Object and are cast to Cursor in onLoadFinished.
 */
public final class GestureCmdsFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks {

    // Loader that delivers a GestureCmdCursor sorted by the saved sort type
    public static final class GestureCmdsLoader extends android.support.v4.content.AsyncTaskLoader {
        /**
         * Most recent cursor this loader produced; onStartLoading redelivers it and onReset closes
         * it.
         */
        private Cursor cursor;
        private Context context;
        /**
         * Held from the constructor argument; the query's order is taken from preferences in
         * loadInBackground instead.
         */
        private int sortType;
        private SQLiteDatabase database;

        public GestureCmdsLoader(Context context, int sortType) {
            super(context);

            this.context = context;
            this.sortType = sortType;
            // Opened from the application context once per loader and shared with every cursor
            // this loader builds.
            this.database = OmniLauncherDatabase.getInstance(
                    context.getApplicationContext()).getReadableDatabase();
        }

        /**
         * After a reset, the incoming cursor is closed and the held one cleared. Otherwise the
         * incoming cursor is kept so that onStartLoading can redeliver it, and it is passed to
         * super.deliverResult only while started.
         */
        private void deliverCursor(Cursor data) {
            if (isReset()) {
                // A result arriving after reset has no consumer, so it is closed here to release
                // its database resources.
                data.close();
                this.cursor = null;
            } else {
                this.cursor = data;
                // While stopped the cursor is only stored; the next onStartLoading hands it over.
                if (isStarted()) {
                    super.deliverResult(data);
                }
            }
        }

        // Delivers a loaded result
        @Override
        public final void deliverResult(Object dataObj) {
            deliverCursor((Cursor) dataObj);
        }

        // Background load
        @Override
        public final Object loadInBackground() {
            // Same columns as checkCmdOrders; GestureCmdCursor reports this array as its column
            // names, so column indices follow this order.
            String[] projection = new String[]{"_id", "gestureCode", "actionType",
                    "actionArgs", "privilege", "icon", "cmd_order"};

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(this.context);
            // The sort type is read from preferences on every load, default 3, so a saved change
            // takes effect on the next load without new loader arguments.
            int sortType = preferences.getInt("gestureCmdsSortType", 3);

            // The wrapper runs its query and reads every _id in its constructor, so that database
            // work happens on the loader's background thread.
            return new GestureCmdCursor(this.database, projection, sortType);
        }

        // Start loading: redeliver the current cursor and reload if the content changed
        @Override
        protected final void onStartLoading() {
            if (this.cursor != null) {
                // Redelivering lets a newly started consumer receive the cached cursor at once,
                // before any reload finishes.
                deliverCursor(this.cursor);
            }
            // A reload starts when the content changed or when no cursor is held.
            boolean contentChanged = takeContentChanged();
            if (contentChanged || this.cursor == null) {
                // forceLoad runs loadInBackground on a background thread; its result comes back
                // through deliverResult.
                forceLoad();
            }
        }

        // Stop loading
        @Override
        protected final void onStopLoading() {
            // A load still running when the loader stops is cancelled; the held cursor stays open
            // for a later start.
            cancelLoad();
        }

        // Reset: cancel loading and release the cursor
        @Override
        protected final void onReset() {
            // Loading is cancelled through cancelLoad() before the held cursor is closed.
            super.onReset();
            cancelLoad();
            if (this.cursor != null) {
                // The loader owns the cursor it delivered; LoaderManager calls onLoaderReset
                // before reset, so the adapter has already dropped it by now.
                this.cursor.close();
                this.cursor = null;
            }
        }
    }

    // Cursor wrapper whose row order can be rearranged without touching the database
    public static final class GestureCmdCursor extends AbstractCursor {
        /**
         * Wrapped database cursor; each getter reads from its current row, which onMove sets
         * through rowOrder.
         */
        private Cursor cursor;
        private String[] columns;
        private SQLiteDatabase database;
        /**
         * primaryIds[i] is the _id of the row displayed at position i; the touch helper's onMove
         * swaps entries while dragging.
         */
        long[] primaryIds;
        /**
         * rowOrder[i] is the index in the wrapped cursor of the row displayed at position i;
         * reload starts it as the identity 0..count-1.
         */
        long[] rowOrder;
        /**
         * Number of rows, 0 when the query returns nothing; getCount returns this value rather
         * than asking the wrapped cursor.
         */
        int count;
        /**
         * Last position passed to onMove, -1 after reload; the touch helper uses it to re-sync the
         * wrapped cursor after swapping rows.
         */
        int position;

        public GestureCmdCursor(SQLiteDatabase database, String[] columns, int sortType) {
            this.columns = columns;
            this.database = database;

            // The query runs at construction, so a new wrapper already holds rows.
            reload(sortType);
        }

        /**
         * Requeries the table in the given order and resets the permutation, discarding any
         * in-memory reordering; callers reuse the same wrapper object, so an adapter holding it
         * keeps it.
         */
        public final void reload(int sortType) {
            String sortOrder;

            // Sort types 0 and 3 both mean the custom cmd_order; any value other than 0 to 3
            // passes a null order, leaving row order to the database.
            switch (sortType) {
                case 1:
                    sortOrder = "gestureCode ASC";
                    break;
                case 2:
                    sortOrder = "actionType ASC";
                    break;
                case 0:
                case 3:
                    sortOrder = "cmd_order ASC";
                    break;
                default:
                    sortOrder = null;
                    break;
            }

            if (this.cursor != null) {
                // The previous wrapped cursor is closed before it is replaced.
                this.cursor.close();
            }
            this.cursor = this.database.query("gestureCmds", this.columns, null, null, null, null, sortOrder);

            int count;
            // A null or empty result leaves primaryIds and rowOrder as they were but sets count to
            // 0, so AbstractCursor's bounds check against getCount rejects every position.
            if (this.cursor != null && this.cursor.getCount() > 0) {

                this.cursor.moveToFirst();
                count = this.cursor.getCount();
                this.rowOrder = new long[count];
                this.primaryIds = new long[count];

                // _id is required; a missing column throws IllegalArgumentException.
                int _idIndex = this.cursor.getColumnIndexOrThrow("_id");
                // These two lookups are not stored but still throw IllegalArgumentException if
                // either column is absent from the result.
                this.cursor.getColumnIndexOrThrow("cmd_order");
                this.cursor.getColumnIndexOrThrow("actionArgs");
                for (int i = 0; i < count; i++) {
                    this.cursor.moveToPosition(i);
                    // The identity mapping: position i shows wrapped row i until a drag swaps
                    // entries.
                    this.rowOrder[i] = i;
                    this.primaryIds[i] = this.cursor.getLong(_idIndex);

                    this.cursor.moveToNext();
                }
                this.cursor.moveToFirst();
            } else {
                count = 0;
            }

            this.count = count;
            position = -1;
        }

        @Override
        public final void deactivate() {
            if (this.cursor != null) {
                this.cursor.deactivate();
            }
        }

        @Override
        public final byte[] getBlob(final int column) {
            return cursor.getBlob(column);
        }

        @Override
        public final String[] getColumnNames() {
            return this.columns;
        }

        @Override
        public final int getCount() {
            return this.count;
        }

        @Override
        public final double getDouble(final int column) {
            return cursor.getDouble(column);
        }

        @Override
        public final float getFloat(final int column) {
            return cursor.getFloat(column);
        }

        @Override
        public final int getInt(final int column) {
            // A failed read notifies observers through onChange(true) and returns 0 instead of
            // propagating the exception; getLong and getString below do the same, returning 0 and
            // an empty string.
            try {
                return this.cursor.getInt(column);
            } catch (Exception e) {
                onChange(true);
            }
            return 0;
        }

        @Override
        public final long getLong(final int column) {
            try {
                return cursor.getLong(column);
            } catch (Exception e) {
                onChange(true);
            }
            return 0;
        }

        @Override
        public final short getShort(final int column) {
            return this.cursor.getShort(column);
        }

        @Override
        public final String getString(final int column) {
            try {
                return this.cursor.getString(column);
            } catch (Exception e) {
                onChange(true);
            }
            return "";
        }

        @Override
        public final int getType(final int column) {
            return this.cursor.getType(column);
        }

        @Override
        public final boolean isNull(final int column) {
            return cursor.isNull(column);
        }

        @Override
        public final boolean onMove(int oldPosition, int newPosition) {
            // AbstractCursor calls this from moveToPosition after checking the position against
            // getCount; returning false refuses the move.
            if (oldPosition == newPosition) {
                return true;
            }
            // Without a loaded permutation, or past its end, the move is refused.
            if (this.primaryIds == null || this.rowOrder == null ||
                    newPosition >= this.primaryIds.length) {
                return false;
            }

            // Translates the displayed position to the wrapped row: after dragging row 0 to 2,
            // rowOrder is [1, 2, 0], so position 2 reads wrapped row 0.
            int origPos = (int) this.rowOrder[newPosition];
            this.cursor.moveToPosition(origPos);
            // Stored so the touch helper can re-sync the wrapped cursor after a swap.
            this.position = newPosition;
            return true;
        }

        @Override
        public final boolean requery() {
            return super.requery();
        }
    }

    /**
     * Reads the fragment's headerPaint, density, shadowDrawable, adapter and drag fields directly,
     * so it relies on onCreate and onViewCreated having set them.
     */
    private final class SectionHeaderDecoration extends RecyclerView.ItemDecoration {
        /**
         * Adapter position of the row last swiped away, set in onSwiped.
         */
        int selectedPosition = -1;
        private Rect textBounds = new Rect();
        /**
         * Maps an adapter position to the title drawn above that row; rebuilt by addSectionHeaders
         * and cleared for custom sort.
         */
        SparseArray<String> headers = new SparseArray<String>();
        /**
         * Title tied to the row last swiped away; onDraw keeps a header with this text anchored to
         * the gap instead of the moving row.
         */
        String activeHeader;

        public SectionHeaderDecoration() {}

        public final void addHeader(int position, String header) {
            this.headers.put(position, header);
        }

        // Draws section headers and item shadows for the visible rows
        @Override
        public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

            // onDrawOver sets this shared paint to a translucent grey for the swipe lines, so the
            // accent colour is restored at the start of every pass.
            headerPaint.setColor(android.support.v4.content.ContextCompat.getColor(GestureCmdsFragment.this.getContext(), R.color.colorAccent));

            // Only visible positions are drawn; a position whose holder is not laid out gets
            // neither title nor shadow.
            for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                String header = this.headers.get(position);
                GestureCommandAdapter.CommandViewHolder holder = (GestureCommandAdapter.CommandViewHolder) parent.findViewHolderForAdapterPosition(position);

                if (header != null) {
                    GestureCommandAdapter.CommandViewHolder previousHolder = null;
                    if (position - 1 >= 0) {
                        previousHolder = (GestureCommandAdapter.CommandViewHolder) parent.findViewHolderForAdapterPosition(position - 1);
                    }

                    if (holder != null) {
                        headerPaint.getTextBounds(header, 0, header.length(), textBounds);
                        // A header follows its row's alpha when the next row starts another
                        // section or this is the last row, so a one-row section fades with its
                        // row; an alpha of 0.5 gives 127. Otherwise it stays opaque.
                        int alpha = (this.headers.get(position + 1) == null &&
                                position != adapter.getItemCount() - 1) ? 255 : (int) (holder.itemView.getAlpha() * 255);
                        headerPaint.setAlpha(alpha);

                        // Compared by text, so any header with the same title as the active one
                        // takes this branch.
                        if (header.equals(this.activeHeader)) {
                            float translation;
                            if (previousHolder == null) {
                                // Without a previous row, subtracting 48dp plus the translation
                                // gives the row's untranslated top minus 48dp, so the header
                                // ignores the row's animation.
                                translation = 48 * density + holder.itemView.getTranslationY();
                            }
                            else {
                                // The gap between the previous row's bottom and this row's top;
                                // subtracting it from this row's Y anchors the text to the
                                // previous row's bottom plus 24dp, the middle of the 48dp header
                                // space.
                                translation = holder.itemView.getY() -
                                        (previousHolder.itemView.getHeight() + previousHolder.itemView.getY());
                            }

                            // Header text is inset 32dp from the row's left edge in both branches.
                            c.drawText(header, holder.itemView.getLeft() + 0 + 32 * density,
                                    holder.itemView.getY() - translation + 24 * density - textBounds.exactCenterY(),
                                    headerPaint);
                        } else {
                            // Centres the text in the 48dp space above the row: the baseline goes
                            // 24dp above the row's top, minus exactCenterY of the text bounds.
                            // With density 2, a row top of 200 and bounds from -20 to 0,
                            // exactCenterY is -10 and the baseline lands at 162, so the text spans
                            // 142 to 162 around 152.
                            c.drawText(header, holder.itemView.getLeft() + 0 + 32 * density,
                                    holder.itemView.getTop() + holder.itemView.getTranslationY() - 24 * density - textBounds.exactCenterY(),
                                    headerPaint);
                        }
                    }
                }

                // A shadow is drawn behind every fully opaque visible row, reaching 4dp past each
                // side; rows that are fading get none.
                if (shadowDrawable != null && holder != null && holder.itemView.getAlpha() > 0.99F) {
                    float left = holder.itemView.getX();
                    float top = holder.itemView.getY();
                    shadowDrawable.setBounds((int) (left - 4 * density), (int) (top - 4 * density),
                            (int) (left + holder.itemView.getWidth() + 4 * density),
                            (int) (holder.itemView.getHeight() + top + 4 * density));
                    shadowDrawable.draw(c);
                }
            }
        }

        // Highlights the swiped row, or draws the dragged row's shadow before API 21
        @Override
        public final void onDrawOver(Canvas c, RecyclerView parent) {
            // Two lines mark the top and bottom edges of the row being swiped, drawn with the
            // shared paint in a translucent grey.
            if (swiping && selectedView != null) {
                // Draw over selected view
                headerPaint.setColor(0x25252525);
                c.drawLine(selectedView.getX(), selectedView.getY(), selectedView.getX() +
                        selectedView.getWidth(), selectedView.getY(), headerPaint);
                c.drawLine(selectedView.getX(), selectedView.getY() + selectedView.getHeight(),
                        selectedView.getX() + selectedView.getWidth(),
                        selectedView.getY() + selectedView.getHeight(), headerPaint);
            }
            else if (dragging && selectedView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                    shadowDrawable != null) {
                // Before API 21 a dragged row gets no elevation from translationZ, so the
                // nine-patch shadow is drawn over it instead, 4dp larger on each side.
                float left = selectedView.getX();
                float top = selectedView.getY();
                shadowDrawable.setBounds((int) (left - density * 4), (int) (top - density * 4),
                        (int) (left + selectedView.getWidth() + density * 4),
                        (int) (top + selectedView.getHeight() + density * 4));
                shadowDrawable.draw(c);
            }
        }

        // Leaves room above rows that start a section
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                            RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Density is read again here from the same display metrics the fragment field came
            // from.
            float density = GestureCmdsFragment.this.getResources().getDisplayMetrics().density;
            if (this.headers.get(parent.getChildAdapterPosition(view)) != null) {
                // Rows that start a section get 48dp of space above them, which onDraw fills with
                // the title.
                outRect.set(0, (int) (density * 48), 0, 0);
            }
        }
    }

    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Registered on the activity in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver cmdsReceiver;
    /**
     * Its cursor field is cast to GestureCmdCursor by the receiver and the touch callbacks, so
     * once loaded it must hold that type.
     */
    private GestureCommandAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Drawn behind opaque rows by the decoration, and over a dragged row before API 21.
     */
    private NinePatchDrawable shadowDrawable;
    /**
     * Display density used to convert the decoration's dp measures to pixels.
     */
    private float density;

    /**
     * Shared by the header text and the swipe lines; both set its colour before drawing.
     */
    private Paint headerPaint;
    private SectionHeaderDecoration headerDecoration;

    private HashMap<String, Drawable> drawableCache;

    private HashMap<String, CharSequence> labels;

    // Variables for drag move
    private boolean dragging;
    /**
     * Set by the touch helper's onSelectedChanged and read by the decoration's onDrawOver; both
     * flags are cleared when the gesture goes idle.
     */
    private boolean swiping;
    /**
     * Item view being dragged or swiped; it keeps its last value after the gesture ends.
     */
    private View selectedView;

    /**
     * Kept from onCreateOptionsMenu so the end of a drag can check whether custom sort is
     * selected.
     */
    private Menu optionsMenu;

    /**
     * Sort type this fragment last loaded or chose; long-press drag is on only while it is 3.
     */
    private int sortType;

    /**
     * Records a title at each position where the sort key changes, so the titles match the display
     * only when the cursor is sorted by that key: 1 for gesture area, 2 for action type.
     */
    private void addSectionHeaders(Cursor cursor, int sortType) {
        // '0' is not one of the handled area digits, so the first row starts a section whenever
        // its area is 1 to 4.
        char lastGestureArea = '0';
        int lastActionType = -1;

        // Rewind the cursor before scanning for section boundaries
        cursor.moveToPosition(-1);
        // Old titles are cleared so positions from an earlier list do not linger.
        this.headerDecoration.headers.clear();
        while (cursor.moveToNext()) {
            if (sortType == 1) {
                String gestureCode = cursor.getString(cursor.getColumnIndex("gestureCode"));
                // The area is the second character of the gesture code; a code shorter than two
                // characters throws StringIndexOutOfBoundsException. Characters other than 1 to 4
                // add no title but still become the last area.
                if (gestureCode.charAt(1) == '1' && lastGestureArea != '1') {
                    this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.bl_area_pref_title));
                }
                else if (gestureCode.charAt(1) == '2' && lastGestureArea != '2') {
                    this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.br_area_pref_title));
                }
                else if (gestureCode.charAt(1) == '3' && lastGestureArea != '3') {
                    this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.tl_area_pref_title));
                }
                else if (gestureCode.charAt(1) == '4' && lastGestureArea != '4') {
                    this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.tr_area_pref_title));
                }
                lastGestureArea = gestureCode.charAt(1);
            }
            else if (sortType == 2) {
                int actionType = cursor.getInt(cursor.getColumnIndex("actionType"));
                // Any change of type starts a section; types outside 0 to 10 get no title, yet the
                // next known type after them still gets one because lastActionType is updated.
                if (actionType != lastActionType) {
                    switch (actionType) {
                        case 0:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_application));
                            break;
                        case 1:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_shortcut));
                            break;

                        case 2:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_toggle_switch));
                            break;
                        case 3:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_device_setting));
                            break;
                        case 4:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_media_ctrl));
                            break;
                        case 5:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_utility));
                            break;

                        case 6:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_quick_menu));
                            break;
                        case 7:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_quick_slider));
                            break;
                        case 8:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_batch_cmds));
                            break;
                        case 9:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_pim));
                            break;
                        case 10:
                            this.headerDecoration.addHeader(cursor.getPosition(), getString(R.string.action_type_social_network));
                            break;
                        default:
                            break;
                    }
                    lastActionType = actionType;
                }
            }
        }
    }

    // Rewrites the stored command orders when they are not 0..n-1 in sequence
    private void checkCmdOrders(SQLiteDatabase database) {
        String[] projection = new String[]{"_id", "gestureCode", "actionType",
                "actionArgs", "privilege", "icon", "cmd_order"};
        // Sorted by cmd_order, so a consistent table reads 0, 1, 2 and so on down the rows.
        Cursor cursor = database.query("gestureCmds", projection, null, null,
                null, null, "cmd_order ASC");
        int _idIndex = cursor.getColumnIndex("_id");
        int orderIndex = cursor.getColumnIndex("cmd_order");

        boolean rowsDisordered = false;
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // The first row whose order differs from its position marks the table disordered;
                // orders 0, 1, 3 fail at i = 2.
                if (i != cursor.getLong(orderIndex)) {
                    rowsDisordered = true;
                    break;
                }
            }
        }

        if (rowsDisordered) {
            // Reorder these by updating primary key -> cmd order in db
            Intent dbIntent = new Intent(getActivity().getApplicationContext(), DbIntentService.class);
            // Request type 21 takes parallel arrays of primary ids and new orders, the same
            // request the drag handler sends.
            dbIntent.putExtra("dbReqType", 21);

            long[] primaryIds = new long[cursor.getCount()];
            long[] cmdOrders = new long[cursor.getCount()];

            for (int i = 0; i <= cursor.getCount() - 1; i++) {
                cursor.moveToPosition(i);
                primaryIds[i] = cursor.getLong(_idIndex);
                // Each row gets its rank as its new order, closing gaps and duplicates while
                // keeping the current sequence: 0, 1, 3 becomes 0, 1, 2.
                cmdOrders[i] = i;
            }

            dbIntent.putExtra("primaryIds", primaryIds);
            dbIntent.putExtra("cmdOrders", cmdOrders);

            getActivity().startService(dbIntent);

            // The disorder is also reported through ActionUtils with a fresh Exception, which
            // carries this call's stack trace.
            ActionUtils.reportException(new Exception(), "cmds disorder");
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    // Activity created: enable the options menu and start or restart the loader
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enable the options menu
        setHasOptionsMenu(true);

        // Retrieve sort type from preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored in the field that controls long-press drag; the loader reads preferences on its
        // own.
        this.sortType = preferences.getInt("gestureCmdsSortType", 3);

        Bundle args = new Bundle();
        args.putInt("gestureCmdsSortType", sortType);

        // Initialize/reload cursor from database
        if (getLoaderManager().getLoader(0) == null) {
            // Id 0 is the only loader; initLoader would reuse an existing one with its old
            // arguments, so an existing loader is restarted instead.
            getLoaderManager().initLoader(0, args, this);
        }
        else {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    // Fragment created: prepare drawing resources and the database change receiver
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.density = getResources().getDisplayMetrics().density;

        this.headerPaint = new Paint();
        this.headerPaint.setAntiAlias(true);
        this.headerPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
        this.headerPaint.setTextSize(getResources().getDimension(R.dimen.abc_text_size_body_2_material));
        this.headerPaint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            this.headerPaint.setTypeface(typeface);
        }

        // The cast requires material_shadow_1 to be a nine-patch; another drawable type throws
        // ClassCastException.
        this.shadowDrawable = (NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(
                getContext(), R.drawable.material_shadow_1);

        this.labels = new HashMap<String, CharSequence>();
        this.drawableCache = new HashMap<String, Drawable>();

        // Create broadcast listener for gesture cmds db
        this.cmdsReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Runs on the main thread for each database broadcast; the sort type is re-read
                // since the menu may have changed it after the last load.
                final int sortType = PreferenceManager.getDefaultSharedPreferences(GestureCmdsFragment.this.getActivity()).
                        getInt("gestureCmdsSortType", 3);

                // The wrapper the adapter already holds is reloaded in place, so no new cursor is
                // swapped in; this needs a loaded GestureCmdCursor in the adapter.
                GestureCmdCursor oldCursor = (GestureCmdCursor) GestureCmdsFragment.this.adapter.cursor;
                SQLiteDatabase db = OmniLauncherDatabase.getInstance(
                        context.getApplicationContext()).getReadableDatabase();

                // Reorder rows if disordered
                GestureCmdsFragment.this.checkCmdOrders(db);

                // Trigger cursor reload
                oldCursor.reload(sortType);

                // Titles are rebuilt from the reloaded rows for sort types 1 and 2; for custom
                // order they are cleared so no header space is reserved.
                if (sortType == 2 || sortType == 1) {
                    GestureCmdsFragment.this.addSectionHeaders(oldCursor, sortType);
                }
                else {
                    if (GestureCmdsFragment.this.headerDecoration != null) {
                        GestureCmdsFragment.this.headerDecoration.headers.clear();
                    }
                }

                oldCursor.moveToFirst();
                // An empty table swaps the list for the empty view; the list comes back only if it
                // had been hidden.
                if (oldCursor.getCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else if (recyclerView.getVisibility() == View.GONE) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                String action = intent.getAction();
                int position = intent.getIntExtra("position", -1);
                // Without a position, an orders update leaves the rows on screen as they are,
                // while any other action refreshes the whole list.
                if (position < 0) {
                    if (!"cornerswipe.intent.action.GESTURE_CMDS_DB_ORDERS_UPDATE".equals(action)) {
                        // Refresh the whole list
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                else if ("cornerswipe.intent.action.GESTURE_CMDS_DB_ADD".equals(action)) {
                    // Single-row changes use targeted notifications so the item animator animates
                    // only that row.
                    recyclerView.getAdapter().notifyItemInserted(position);
                }
                else if ("cornerswipe.intent.action.GESTURE_CMDS_DB_DEL".equals(action)) {
                    recyclerView.getAdapter().notifyItemRemoved(position);
                }
                else if ("cornerswipe.intent.action.GESTURE_CMDS_DB_UPDATE".equals(action)) {
                    long primaryId = (int) intent.getLongExtra("primaryId", -1L);
                    if (primaryId >= 0L) {
                        int orderIndex = -1;

                        GestureCmdCursor cursor = (GestureCmdCursor) GestureCmdsFragment.this.adapter.cursor;
                        // Searches the displayed positions for the updated row; with no break the
                        // last match wins, and with none orderIndex stays -1.
                        for (int i = 0; i < cursor.count; i++) {
                            if (cursor.primaryIds[i] == primaryId) {
                                orderIndex = i;
                            }
                        }

                        recyclerView.getAdapter().notifyItemChanged(orderIndex);
                    }
                }
            }
        };

        // The four actions registered here are the ones onReceive tells apart.
        IntentFilter cmdsDbChanged = new IntentFilter();
        cmdsDbChanged.addAction("cornerswipe.intent.action.GESTURE_CMDS_DB_ADD");
        cmdsDbChanged.addAction("cornerswipe.intent.action.GESTURE_CMDS_DB_DEL");
        cmdsDbChanged.addAction("cornerswipe.intent.action.GESTURE_CMDS_DB_UPDATE");
        cmdsDbChanged.addAction("cornerswipe.intent.action.GESTURE_CMDS_DB_ORDERS_UPDATE");
        // Registered on the activity here and unregistered in onDestroy(); the two must stay paired
        // on the same context.
        getActivity().registerReceiver(this.cmdsReceiver, cmdsDbChanged);
    }

    // Creates the gesture commands loader
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Only id 0 is served, with the sort type argument defaulting to 3 when absent; any
            // other id gets null.
            case 0: return new GestureCmdsLoader(getActivity(), args.getInt("gestureCmdsSortType", 3));
        }
        return null;
    }

    // Options menu creation
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without an attached activity the menu is left unchanged.
        if (getActivity() == null) {
            return;
        }

        super.onCreateOptionsMenu(menu, inflater);

        optionsMenu = menu;
        inflater.inflate(R.menu.gesture_cmds_options_menu, menu);
        // The switch_svc item from the menu resource is hidden on this screen.
        menu.findItem(R.id.switch_svc).setVisible(false);

        // Set sort type mode checkbox
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int appSortType = preferences.getInt("gestureCmdsSortType", 3);
        // Sort types 0 and 3 both check the custom item, matching the wrapper's treatment of 0 as
        // cmd_order.
        if (appSortType == 3 || appSortType == 0) {
            menu.findItem(R.id.sort_custom).setChecked(true);
        }
        else if (appSortType == 1) {
            menu.findItem(R.id.sort_by_corner).setChecked(true);
        }
        else if (appSortType == 2) {
            menu.findItem(R.id.sort_by_action_type).setChecked(true);
        }
    }

    // Inflates the fragment layout
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gesture_cmds_fragment, container, false);
    }

    // Unregisters the receiver and the header decoration
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Must use the same activity the receiver was registered on in onCreate.
        getActivity().unregisterReceiver(this.cmdsReceiver);

        this.recyclerView.removeItemDecoration(this.headerDecoration);
    }

    // Loader finished: swap the cursor in and rebuild the section headers
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch (loader.getId()) {
            case 0:
                if (cursor != null) {
                    cursor.getCount();
                    // onViewCreated installs an adapter with a null cursor, so later results
                    // normally take the swap branch below.
                    if (recyclerView.getAdapter() == null) {
                        this.adapter = new GestureCommandAdapter((android.support.v7.app.AppCompatActivity) getActivity(), cursor);
                        this.adapter.listener = new GestureCommandAdapter.OnCommandActionListener() {
                            @Override
                            public final void onCommandClicked(View view, long primaryId, String gestureCmd,
                                                               int actionType, String actionArgs, byte[] icon) {
                                Context context = view.getContext();
                                // Same handling as the listener set in onViewCreated: builds an
                                // intent for the clicked command with ActionUtils and starts it.
                                Intent intent = ActionUtils.createActionConfigIntent(
                                        context, 1,
                                        primaryId, gestureCmd, 0, actionType,
                                        actionArgs, icon);

                                // Send extra source bounds for launch animation from clicked widget
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);
                                intent.putExtra("anim.src.bound.left", location[0]).
                                        putExtra("anim.src.bound.top", location[1]).
                                        putExtra("anim.src.bound.right", location[0] + view.getWidth()).
                                        putExtra("anim.src.bound.bottom", location[1] + view.getHeight());

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                GestureCmdsFragment.this.startActivity(intent);
                            }
                        };
                        this.adapter.swapCursor(cursor);
                    }
                    else {
                        // swapCursor returns the cursor it replaced, which is closed here once the
                        // adapter no longer reads it.
                        Cursor oldCursor = ((GestureCommandAdapter) recyclerView.getAdapter()).
                                swapCursor(cursor);
                        if (oldCursor != null || oldCursor == cursor) {
                            oldCursor.close();
                        }
                    }
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int appSortType = preferences.getInt("gestureCmdsSortType", 3);

                // The decoration is created and added on the first finished load and reused after
                // that.
                if (this.headerDecoration == null) {
                    this.headerDecoration = new SectionHeaderDecoration();
                    recyclerView.addItemDecoration(this.headerDecoration);
                }
                if (appSortType == 2 || appSortType == 1) {
                    addSectionHeaders(cursor, appSortType);
                }
                else {
                    this.headerDecoration.headers.clear();
                }

                // A null or empty result shows the empty view in place of the list.
                if (cursor == null || (cursor != null && cursor.getCount() == 0) ) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
    }

    // Options item selected: save the chosen sort type and reload
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Bundle args = new Bundle();
        // Making the item checkable before checking it lets the chosen sort option show as
        // selected.
        item.setCheckable(true);
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.sort_custom:
                sortType = 3;
                break;

            case R.id.sort_by_corner:
                sortType = 1;
                break;

            case R.id.sort_by_action_type:
                sortType = 2;
                break;

            default:
                // Items other than the three sort options go to the base class and skip saving and
                // reloading.
                handled = super.onOptionsItemSelected(item);
                return handled;
        }

        // Save sort type chosen option in preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // The loader reads this preference at load time, so it is written before the loader is
        // restarted below.
        editor.putInt("gestureCmdsSortType", sortType);
        editor.commit();
        args.putInt("gestureCmdsSortType", sortType);

        // Reload cursor with new sort type
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, args, this);
        }
        else {
            // restartLoader discards the current load and starts a new one, which rereads the
            // saved sort type.
            getLoaderManager().restartLoader(0, args, this);
        }

        return handled;
    }

    // Loader reset: stop using the cursor that is about to be closed
    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
        if (this.adapter != null) {
            // The loader closes its cursor right after this callback, so the adapter lets go of it
            // first.
            this.adapter.swapCursor(null);
        }
    }

    // View created: set up the list, swipe-to-delete and drag-to-reorder
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = appCompatActivity.getDelegate().getSupportActionBar();
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast or
        // the title call throws.
        actionBar.setTitle(R.string.gesture_command_title);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.cmds_list_recycler_view);
        this.emptyView = view.findViewById(R.id.empty_view);

        FadeItemAnimator animator = new FadeItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Rows are dragged up or down and swiped left or right; both gestures share the fragment's
        // dragging, swiping and selectedView fields with the decoration.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // First fromPos and latest toPos of the current drag, both -1 between drags; the idle
            // state uses them to save orders.
            private int dragStart = -1;
            private int dragEnd = -1;

            // Auto-scroll speed while dragging near the list edges
            @Override
            public final int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize,
                               int outOfBounds, int totalSize, long msSinceStartScroll) {
                Context context = recyclerView.getContext();
                // Speed depends only on how far the drag is past the edge, not on elapsed time:
                // with density 2, outOfBounds 50 and viewSize 100 the result is 4 × (1 + 0.25) = 5
                // px, and -50 gives -5.
                return (int) (context.getResources().getDisplayMetrics().density * 2.0F *
                        (Math.signum(outOfBounds) + 0.5F * outOfBounds / viewSize));
            }

            // Child drawing
            @Override
            public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);

                // Draws the row through ItemTouchHelper's default UI helper, which offsets the
                // item view by dX and dY.
                getDefaultUIUtil().onDraw(
                        c, recyclerView, viewHolder.itemView, dX, dY,
                        actionState, isCurrentlyActive);
            }

            // Swiped away: delete the command and offer an undo
            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row is read through the wrapper at its adapter position before
                // anything is deleted, so undo can carry the full row.
                GestureCmdCursor cursor = (GestureCmdCursor) GestureCmdsFragment.this.adapter.cursor;

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        GestureCmdsFragment.this.getActivity());
                final int sortType = pref.getInt("gestureCmdsSortType", 3);
                final int position = viewHolder.getAdapterPosition();
                cursor.moveToPosition(position);

                final int _idColIndex = cursor.getColumnIndex("_id");
                final int gestureCmdColIndex = cursor.getColumnIndex("gestureCode");
                final int actionTypeColIndex = cursor.getColumnIndex("actionType");
                final int actionArgsColIndex = cursor.getColumnIndex("actionArgs");
                final int privilegeColIndex = cursor.getColumnIndex("privilege");
                final int iconColIndex = cursor.getColumnIndex("icon");
                final int cmdOrderColIndex = cursor.getColumnIndex("cmd_order");
                final String gestureCode = cursor.getString(gestureCmdColIndex);
                int actionType = cursor.getInt(actionTypeColIndex);
                String actionArgs = cursor.getString(actionArgsColIndex);
                int privilegeMode = cursor.getInt(privilegeColIndex);
                // Null text or blob columns give null here, and the matching optional extras are
                // then left out of the undo request.
                byte[] iconData = cursor.getBlob(iconColIndex);
                long cmdOrder = cursor.getLong(cmdOrderColIndex);

                long primaryId = cursor.getLong(_idColIndex);

                // Request that restores the command if the deletion is undone
                final Intent undoIntent = new Intent(GestureCmdsFragment.this.getActivity(),
                        DbIntentService.class);
                // Request type 0 restores the command, with the original primary id travelling
                // along.
                undoIntent.putExtra("dbReqType", 0);
                undoIntent.putExtra("primaryId", cursor.getLong(_idColIndex));
                undoIntent.putExtra("gestureCode", gestureCode);
                undoIntent.putExtra("privilegeMode", privilegeMode);
                undoIntent.putExtra("actionType", actionType);
                if (actionArgs != null) {
                    undoIntent.putExtra("actionArgs", actionArgs);
                }
                if (iconData != null) {
                    undoIntent.putExtra("binData", iconData);
                }

                // Under custom sort the list is ordered by cmd_order, so the adapter position
                // stands for the order; other sorts keep the stored cmd_order.
                if (sortType == 3) {
                    undoIntent.putExtra("cmdOrder", (long) position);
                }
                else {
                    undoIntent.putExtra("cmdOrder", cmdOrder);
                }

                undoIntent.putExtra("position", position);

                // Track the header of the swiped row
                if (headerDecoration != null) {
                    headerDecoration.selectedPosition = position;
                    // If the next row starts another section, the swiped row was alone in its
                    // section and no title stays active; otherwise its own title, or null if it
                    // has none, becomes active.
                    if (headerDecoration.headers.get(position + 1) == null) {
                        headerDecoration.activeHeader = headerDecoration.headers.get(position);
                    }
                    else {
                        headerDecoration.activeHeader = null;
                    }
                }

                Intent deleteIntent = new Intent(GestureCmdsFragment.this.getActivity().getApplicationContext(),
                        DbIntentService.class);
                // Request type 2 deletes; primaryId goes as a one-element array, unlike the single
                // long in the undo request.
                deleteIntent.putExtra("dbReqType", 2);

                if (sortType == 3) {
                    deleteIntent.putExtra("cmdOrder", (long) position);
                }
                else {
                    deleteIntent.putExtra("cmdOrder", cmdOrder);
                }

                deleteIntent.putExtra("primaryId", new long[]{primaryId});
                deleteIntent.putExtra("position", position);

                GestureCmdsFragment.this.getActivity().startService(deleteIntent);

                // Quick menus with items and batch commands have a separately stored item list
                int quickMenuId = -1;
                // For a quick menu, the first comma field of actionArgs is its menu id, with 0 when
                // actionArgs is null. A non-numeric field makes parseInt throw
                // NumberFormatException.
                if (actionType == 6) {
                    // With actionArgs "12,x" the menu id is 12; null args give 0, which skips the
                    // list handling below for type 6.
                    quickMenuId = 0;
                    if (actionArgs != null) {
                        String[] args = actionArgs.split(",");
                        quickMenuId = Integer.parseInt(args[0]);
                    }
                }

                // && binds tighter than ||, so this reads as (type 6 with a positive menu id) or
                // type 8.
                String actionList = null;
                if (actionType == 6 && quickMenuId > 0 || actionType == 8) {
                    // Menu id is derived from the gesture code without its first character
                    String base4Code = gestureCode.substring(1);
                    // parseBase4 turns the gesture code minus its first character into the number
                    // whose decimal string keys the stored list.
                    int menuId = ActionMenus.parseBase4(base4Code);

                    // The list is read before it is deleted, so that Undo can store it again
                    actionList = ActionUtils.loadActionList(GestureCmdsFragment.this.getContext().getContentResolver(), Integer.toString(menuId));
                    ActionUtils.deleteActionList(GestureCmdsFragment.this.getContext().getContentResolver(), Integer.toString(menuId));
                }

                // Notify the gesture service about the removed gesture
                final Intent broadcast = new Intent("com.dralera.android.SVC_CMD");
                // Restricting the broadcast to this package delivers it only to receivers inside
                // the app.
                broadcast.setPackage(GestureCmdsFragment.this.getActivity().getPackageName());

                String[] gestureCodes = new String[]{gestureCode};
                // Request type 3 takes an array of gesture codes; here it holds the one removed
                // code.
                broadcast.putExtra("gesture_svc_req_type", 3);
                broadcast.putExtra("gestureCode", gestureCodes);

                GestureCmdsFragment.this.getActivity().sendBroadcast(broadcast);

                // Final copy so the undo listener can restore the list removed above.
                final String deletedList = actionList;
                View.OnClickListener undoListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The quick menu's or batch's own list comes back with the command
                        if (deletedList != null) {
                            ContentValues listValues = new ContentValues();
                            // The list is stored back under the same key derived from the gesture
                            // code, before the command itself is restored.
                            listValues.put("gestureCode", Integer.toString(ActionMenus.parseBase4(gestureCode.substring(1))));
                            listValues.put("cmdList", deletedList);
                            v.getContext().getContentResolver().insert(ProviderContract.CmdListContract.CONTENT_URI, listValues);
                        }
                        v.getContext().startService(undoIntent);
                    }
                };

                // The undo request reinserts the row with its old primary id, order and position,
                // and its own list.
                Snackbar.make(GestureCmdsFragment.this.getView(), R.string.getsture_del_snackbar_text, Snackbar.LENGTH_LONG).
                        setAction(R.string.undo, undoListener).show();
            }

            // Selection changed: 2 = drag, 1 = swipe, 0 = idle
            @Override
            public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    selectedView = viewHolder.itemView;

                    // Add/remove elevation on drag views
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // An opaque background is set first because a view's elevation shadow
                        // follows its background outline; without one translationZ would show no
                        // shadow.
                        selectedView.setBackgroundResource(R.color.background_material_light);
                        float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                3.0F,
                                GestureCmdsFragment.this.getResources().getDisplayMetrics());
                        // 3dp of elevation, converted to pixels with the display metrics.
                        selectedView.animate().translationZ(elevation);
                    }
                    else {
                        selectedView.setBackgroundResource(R.color.background_material_light);
                    }

                    dragging = true;
                }
                else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    selectedView = viewHolder.itemView;
                    swiping = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        selectedView.setBackgroundResource(R.color.background_material_light);
                    } else {
                        selectedView.setBackgroundResource(R.color.background_material_light);
                    }
                }
                else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (selectedView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            final ViewPropertyAnimator animator = selectedView.animate().translationZ(0.0f);
                            animator.setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(Animator finished) {
                                    super.onAnimationEnd(finished);

                                    // A ViewPropertyAnimator belongs to its view and keeps its
                                    // listener, so the listener is cleared to stop it firing at
                                    // the end of later animations of the same view.
                                    animator.setListener(null);
                                    // The row's normal selector background returns only after its
                                    // elevation has dropped to zero.
                                    selectedView.setBackgroundResource(R.drawable.list_selector2);
                                }
                            });
                        } else {
                            selectedView.setBackgroundResource(R.drawable.list_selector2);
                        }
                    }

                    // Save the new order of the rows between the drag start and end
                    if (dragging && dragStart != dragEnd && optionsMenu.findItem(R.id.sort_custom).isChecked()) {
                        Intent intent = new Intent(GestureCmdsFragment.this.getActivity().getApplicationContext(),
                                DbIntentService.class);
                        intent.putExtra("dbReqType", 21);

                        // Every position between start and end shifted, so all are rewritten:
                        // dragging from 2 to 5 gives count 4 and orders 2, 3, 4, 5 for the rows
                        // now shown there.
                        int count = Math.abs(dragStart - dragEnd) + 1;
                        long[] primaryIds = new long[count];
                        long[] cmdOrders = new long[count];
                        int index = 0;
                        int startPos = Math.min(dragStart, dragEnd);
                        int endPos = Math.max(dragStart, dragEnd);

                        for (int i = startPos; i <= endPos; i++) {
                            // Read after the in-memory swaps, so each id is that of the row now
                            // displayed at position i.
                            primaryIds[index] = recyclerView.getAdapter().getItemId(i);
                            cmdOrders[index] = i;
                            index += 1;
                        }

                        intent.putExtra("primaryIds", primaryIds);
                        intent.putExtra("cmdOrders", cmdOrders);

                        GestureCmdsFragment.this.getActivity().startService(intent);
                    }

                    // Cleared so the next gesture starts with no drag range.
                    dragging = false;
                    swiping = false;
                    dragStart = -1;
                    dragEnd = -1;
                }
            }

            // Item moved: remember the drag range
            @Override
            public final void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

                // Each step updates the end and only the first step sets the start: moves 2 to 3
                // then 3 to 4 leave start 2 and end 4, and moving back to 2 leaves them equal so
                // nothing is saved.
                dragEnd = toPos;
                if (dragStart < 0) {
                    dragStart = fromPos;
                }
            }

            // Move requested: swap the rows in the cursor wrapper
            @Override
            public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
                int oldPosition = oldHolder.getAdapterPosition();
                final int targetPosition = newHolder.getAdapterPosition();
                GestureCmdCursor cursor = (GestureCmdCursor) GestureCmdsFragment.this.adapter.cursor;

                // Swap primary ids and row order step by step from old to new position, so a move
                // over several rows shifts the rows between as notifyItemMoved does
                int step = oldPosition < targetPosition ? 1 : -1;
                // Moving from 1 to 3 swaps entries 1 and 2, then 2 and 3, so the dragged row lands
                // at 3 and the rows from 2 and 3 move up to 1 and 2.
                for (int i = oldPosition; i != targetPosition; i += step) {
                    long temp = cursor.primaryIds[i + step];
                    cursor.primaryIds[i + step] = cursor.primaryIds[i];
                    cursor.primaryIds[i] = temp;

                    long tempOrder = cursor.rowOrder[i + step];
                    cursor.rowOrder[i + step] = cursor.rowOrder[i];
                    cursor.rowOrder[i] = tempOrder;

                    // A row selected in the action mode keeps its selection as it moves
                    boolean selected = adapter.selectedItems.get(i + step, false);
                    // The flag at i + step is read before it is deleted, then i's flag moves to i
                    // + step and the saved flag to i, a swap that loses neither value.
                    adapter.selectedItems.delete(i + step);
                    if (adapter.selectedItems.get(i, false)) {
                        adapter.selectedItems.put(i + step, true);
                    }
                    adapter.selectedItems.delete(i);
                    if (selected) {
                        adapter.selectedItems.put(i, true);
                    }
                }

                // Re-sync the wrapped cursor with the current position
                cursor.onMove(-1, cursor.position);

                // notifyItemMoved animates the row from its start to its target while the data is
                // already permuted.
                GestureCmdsFragment.this.recyclerView.getAdapter().notifyItemMoved(oldPosition, targetPosition);
                return true;
            }

            // Long-press drag is only enabled for the custom sort order
            @Override
            public final boolean isLongPressDragEnabled() {
                // Drag by long press follows the fragment's sortType field, so it is on only while
                // that field is 3.
                return GestureCmdsFragment.this.sortType == 3 ? super.isLongPressDragEnabled() : false;
            }
        }).attachToRecyclerView(recyclerView);

        // Tells RecyclerView its own size does not change with its contents, so item changes need
        // no relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(this.layoutManager);

        // Starts with no cursor; the loader's result is swapped in by onLoadFinished.
        this.adapter = new GestureCommandAdapter((android.support.v7.app.AppCompatActivity) getActivity(), null);
        this.adapter.listener = new GestureCommandAdapter.OnCommandActionListener() {
            @Override
            public final void onCommandClicked(View view, long primaryId, String gestureCmd,
                                               int actionType, String actionArgs, byte[] icon) {
                Context context = view.getContext();
                Intent intent = ActionUtils.createActionConfigIntent(
                        context, 1,
                        primaryId, gestureCmd, 0, actionType,
                        actionArgs, icon);

                // Send extra source bounds for launch animation from clicked widget
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Bounds are in screen coordinates: a view at (100, 400) that is 300 by 60 sends
                // left 100, top 400, right 400 and bottom 460.
                intent.putExtra("anim.src.bound.left", location[0]).
                        putExtra("anim.src.bound.top", location[1]).
                        putExtra("anim.src.bound.right", location[0] + view.getWidth()).
                        putExtra("anim.src.bound.bottom", location[1] + view.getHeight());

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                GestureCmdsFragment.this.startActivity(intent);
            }
        };

        recyclerView.setAdapter(this.adapter);
    }
}
