/*
 * Sets up image loading state: a heap-sized memory cache, a Handler tied to the constructing
 * thread's Looper (so that thread needs one), and a five-thread pool.
 */
package com.dralera.android.cache;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private Context context;
    private BitmapMemoryCache memoryCache;
    private Handler handler;
    private ExecutorService executor;

    public ImageLoader(Context context) {
        this.memoryCache = new BitmapMemoryCache();
        this.handler = new Handler();
        this.executor = Executors.newFixedThreadPool(5);
        this.context = context;
    }

}
