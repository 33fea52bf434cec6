/*
 * Binds each row of a call-log cursor to a row view showing a name or number, a contact photo, a
 * call-type arrow and a date, and tapping a row places a call to that row's number. Contact photos
 * come from one ContactPhotoLoader: a cached bitmap is shown at once, otherwise a background task
 * is queued. The icon view's tag records the lookup URI the row waits for, so a late photo for an
 * older bind is dropped. Binds and clicks both move the shared cursor before reading it, so no
 * read may rely on an earlier position.
 */
package com.dralera.android.hud;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.widget.CircleBitmapDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The data adapter for the {@link RecyclerView} used to display call logs.
 */
public final class CallLogAdapter extends RecyclerView.Adapter {
    /**
     * Rows are read by moving this cursor to the row's position; a null cursor means no rows.
     */
    Cursor cursor;
    Context context;
    /**
     * Holds the photo cache and thread pool for as long as the adapter lives.
     */
    private ContactPhotoLoader photoLoader;

    public CallLogAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;
        context.getApplicationContext();
        photoLoader = new ContactPhotoLoader();
    }

    /**
     * Holds the row's child views, found once when the row is created, so binds skip the lookups.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView, numberView;
        public TextView dateView;
        public ImageView typeIcon;

        public ViewHolder(View itemView, ImageView iconView, TextView titleView, TextView numberView, ImageView typeIcon, TextView dateView) {
            super(itemView);
            this.iconView = iconView;
            this.titleView = titleView;
            this.numberView = numberView;
            this.typeIcon = typeIcon;
            this.dateView = dateView;
        }
    }

    /**
     * The row is inflated through an AppCompat theme wrapper, so its layout resolves AppCompat
     * attributes whatever the parent's theme is.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(
                new ContextThemeWrapper(parent.getContext(), R.style.Theme_AppCompat))
                .inflate(R.layout.hud_call_logs_item_layout, parent, false);

        // create ViewHolder
        return new ViewHolder(itemLayoutView,
                (ImageView) itemLayoutView.findViewById(R.id.item_icon),
                (TextView) itemLayoutView.findViewById(R.id.item_title),
                (TextView) itemLayoutView.findViewById(R.id.call_number),
                (ImageView) itemLayoutView.findViewById(R.id.call_type),
                (TextView) itemLayoutView.findViewById(R.id.call_date));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        if (position < getItemCount()) {
            // The listener reads the holder's position at click time rather than capturing the
            // bound position, so a row that has shifted since binding still dials its current
            // entry.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    int pos = viewHolder.getAdapterPosition();
                    // ignore positions outside the cursor
                    if (pos >= cursor.getCount() || pos < 0) {
                        return;
                    }
                    cursor.moveToPosition(pos);
                    String num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    // A new-task flag lets the call start even when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + num));
                    ActionUtils.startActivitySafely(context, intent);
                }

            });
            // The reads below depend on this move, because clicks move the same cursor.
            cursor.moveToPosition(position);
            String num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));

            // A recycled row first falls back to the placeholder, so it never shows the previous
            // row's photo.
            viewHolder.iconView.setImageResource(R.drawable.ic_person_white);
            // The tag names the photo this row waits for, so a photo loaded for an earlier bind is
            // dropped.
            viewHolder.iconView.setTag(null);
            // Null, empty and "-1" numbers show the unknown label; "-2" and "-3" choose the
            // private and payphone labels. Only other numbers get a contact lookup.
            if (num == null || num.equals("-1") || (num != null && num.isEmpty())) {
                viewHolder.titleView.setText(context.getString(R.string.unknown_str));
            } else {
                if (num.equals("-2")) {
                    viewHolder.titleView.setText(context.getString(R.string.private_number_str));
                } else if (num.equals("-3")) {
                    viewHolder.titleView.setText(context.getString(R.string.payphone_number_str));
                } else {
                    // This lookup URI's string serves as the cache key, the row's tag and the key
                    // the fade task checks.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(num));
                    viewHolder.iconView.setTag(uri.toString());
                    ContentResolver resolver = context.getContentResolver();
                    // show the cached contact photo, otherwise load it in the background
                    Bitmap photo = photoLoader.imageCache.get(uri.toString());
                    // A cache hit shows the photo at once and queues no task.
                    if (photo != null) {
                        viewHolder.iconView.setImageDrawable(new CircleBitmapDrawable(photo));
                    } else {
                        viewHolder.iconView.setImageResource(R.drawable.ic_person_white);
                        // The task is an inner class of the loader, so it writes into that
                        // loader's cache and posts through its handler.
                        photoLoader.executor.submit(photoLoader.new PhotoLoadTask(resolver, uri, viewHolder.iconView));
                    }

                    // When the log has no cached contact name, the raw number is the title.
                    if (name == null) {
                        viewHolder.titleView.setText(num);
                    } else {
                        viewHolder.titleView.setText(name);
                    }
                }
            }

            // mutate gives this row its own drawable state, so a color filter does not tint other
            // rows that share the resource.
            Drawable typeIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_call_arrow).mutate();
            // Outgoing calls get the arrow decoded, rotated 180 degrees about its center onto a
            // new bitmap, and tinted. Incoming and missed calls tint the arrow unrotated with
            // their own colors. Any other type shows the plain arrow.
            switch (type) {
                case CallLog.Calls.OUTGOING_TYPE: {
                    Resources res = context.getResources();
                    Bitmap arrow = BitmapFactory.decodeResource(res, R.drawable.ic_call_arrow);
                    Bitmap bitmap = Bitmap.createBitmap(
                            arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas icanvas = new Canvas(bitmap);
                    icanvas.rotate(180f, arrow.getWidth() / 2, arrow.getHeight() / 2);
                    icanvas.drawBitmap(arrow, 0, 0, null);
                    typeIconDrawable = new BitmapDrawable(res, bitmap);
                    typeIconDrawable.setColorFilter(0xFF00C853, PorterDuff.Mode.MULTIPLY);
                    break;
                }
                case CallLog.Calls.INCOMING_TYPE:
                    typeIconDrawable.setColorFilter(0xFF42A5F5, PorterDuff.Mode.MULTIPLY);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    typeIconDrawable.setColorFilter(0xFFFF1744, PorterDuff.Mode.MULTIPLY);
                    break;
            }
            viewHolder.typeIcon.setImageDrawable(typeIconDrawable);

            // The log date is epoch milliseconds, shown as abbreviated month, day and 24-hour
            // time; a new formatter is built on each bind.
            viewHolder.dateView.setText(new SimpleDateFormat("MMM-dd  HH:mm", Locale.getDefault()).format(new Date(date)));
        }
    }

    @Override
    public final int getItemCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }
}
