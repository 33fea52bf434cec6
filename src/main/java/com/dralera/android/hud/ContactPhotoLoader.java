/*
 * Looks up contact thumbnails off the main thread and keeps the decoded bitmaps in a memory cache
 * keyed by the lookup URI string. A load task on the pool queries the contact's thumbnail URI,
 * decodes it, and stores it while holding the cache map's lock. It then posts a fade task to the
 * main-thread handler, which shows the photo only if the ImageView's tag still equals the key,
 * fading it in over the placeholder. The adapter reads imageCache and submits to executor
 * directly, so these fields are package-visible.
 */
package com.dralera.android.hud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.BitmapMemoryCache;
import com.dralera.android.widget.CircleBitmapDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides utilities for handling contact thumbnails.
 */
public final class ContactPhotoLoader {
    BitmapMemoryCache imageCache;
    Handler mainHandler;
    ExecutorService executor;

    public ContactPhotoLoader() {
        this.imageCache = new BitmapMemoryCache();
        // A Handler built without a Looper binds to the constructing thread's looper. The loader
        // must therefore be created on the main thread for posted fades to touch views.
        this.mainHandler = new Handler();
        // Up to five photo lookups run at once. Idle threads end after a second, so the pool of a
        // dropped loader leaves no threads behind.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    final class PhotoLoadTask implements Runnable {

        Uri uri;
        ImageView imageView;
        ContentResolver resolver;

        PhotoLoadTask(ContentResolver resolver, Uri uri, ImageView imageView) {
            this.uri = uri;
            this.imageView = imageView;
            this.resolver = resolver;
        }

        @Override
        public final void run() {
            // The query runs on a pool thread, and its projection asks only for the thumbnail URI.
            Cursor cursor = resolver.query(uri,
                    new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
            // With no cursor or no matching contact, nothing is cached or posted and the
            // placeholder stays.
            if (cursor != null && cursor.moveToFirst()) {
                String photoURI = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                // A contact without a thumbnail gives null here and is skipped.
                if (photoURI != null) {
                    try {
                        // A failed read throws, and the catches below swallow it, leaving the
                        // placeholder in place.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver,
                                Uri.parse(photoURI));

                        if (bitmap != null){
                            BitmapMemoryCache cache = imageCache;
                            String key = uri.toString();
                            // Pool threads update the map and its size together under the map's
                            // own lock, which its reads on the main thread also take.
                            synchronized (cache.entries) {
                                try {
                                    // When a key is replaced, the old bitmap's size is subtracted
                                    // first, so size stays the sum of all entries.
                                    if (cache.entries.containsKey(key)) {
                                        cache.size -= BitmapMemoryCache.sizeOf(cache.entries.get(key));
                                    }
                                    cache.entries.put(key, bitmap);
                                    cache.size += BitmapMemoryCache.sizeOf(bitmap);
                                    // evict entries until the cache fits its limit again
                                    if (cache.size > cache.maxSize) {
                                        // Entries are dropped in the map's iteration order until
                                        // size fits. A single bitmap larger than maxSize is itself
                                        // removed, yet it is still posted below.
                                        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entries.entrySet().iterator();
                                        while (iterator.hasNext() && cache.size > cache.maxSize) {
                                            Map.Entry<String, Bitmap> entry = iterator.next();
                                            cache.size -= BitmapMemoryCache.sizeOf(entry.getValue());
                                            iterator.remove();
                                        }
                                    }
                                } catch (Throwable e) {
                                    // A failure in this bookkeeping is reported, and the photo is
                                    // still posted.
                                    ActionUtils.reportException(e, null);
                                }
                            }
                            // The post happens outside the lock, so the main thread never waits on
                            // it.
                            mainHandler.post(new PhotoFadeTask(bitmap, imageView, key));
                        }
                    }
                    catch (FileNotFoundException e) {
                    }
                    catch (IOException e) {
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Runs on the main thread through mainHandler, the only thread that may change the ImageView.
     */
    final class PhotoFadeTask implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        String key;

        public PhotoFadeTask(Bitmap bitmap, ImageView imageView, String key) {
            this.imageView = imageView;
            this.bitmap = bitmap;
            this.key = key;
        }

        @Override
        public final void run() {
            // A row rebound to another call since the load began keeps what it shows now.
            if(bitmap != null && key.equals(imageView.getTag())){
                imageView.setImageDrawable(new CircleBitmapDrawable(bitmap));

                // The start layer is the same placeholder resource the adapter shows while the row
                // waits.
                Drawable originalDrawable = ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.ic_person_white);

                Drawable toDrawable = new CircleBitmapDrawable(bitmap);

                Drawable[] layers = new Drawable[]{originalDrawable, toDrawable};
                // A two-layer transition from placeholder to photo; startTransition(100)
                // cross-fades it over 100 ms.
                TransitionDrawable drawable = new TransitionDrawable(layers);
                imageView.setImageDrawable(drawable);

                drawable.startTransition(100);
            }

        }
    }

}
