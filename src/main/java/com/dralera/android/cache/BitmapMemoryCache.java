/*
 * Keeps bitmaps by string key in a synchronized, access-ordered map with a byte budget derived
 * from the heap limit; lookups turn failures into null.
 */
package com.dralera.android.cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapMemoryCache {
    public Map<String, Bitmap> entries = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    public long size = 0L;
    public long maxSize = 1000000L;

    public BitmapMemoryCache() {
        // One twelfth of the heap ceiling: a 268,435,456-byte heap gives 22,369,621 bytes.
        maxSize = Runtime.getRuntime().maxMemory() / 12L;
    }

    public static long sizeOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0L;
        }

        // The product is computed in int and only then widened to long.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public final Bitmap get(String key) {
        Bitmap bitmap;
        try {
            bitmap = (!entries.containsKey(key)) ? null : entries.get(key);
        } catch (NullPointerException e) {
            ActionUtils.reportException(e, null);
            return null;
        }

        return bitmap;
    }
}
