/*
 * Tracks cache entries for one writable directory. Instances come only through open, which refuses
 * directories lacking write access or enough free space. A static helper deletes files whose names
 * start with cache_.
 */
package com.dralera.android.cache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiskCache {

    /*
     * Defaults
     */
    private static final int defaultMaxEntries = 200;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; open also demands more usable space than this.
     */
    private static final long defaultMaxSize = 1024 * 1024 * 10;
    private static final FilenameFilter CACHE_FILTER = new FilenameFilter() {
        @Override
        final public boolean accept(File dir, String filename) {
            return filename.startsWith("cache_");
        }
    };
    /*
     * Fields
     */
    public final File directory;
    private final Map<String, String> entries;
    private final int maxEntries = defaultMaxEntries;
    private long maxSize = defaultMaxSize;
    private int hitCount = 0;
    private int missCount = 0;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int quality = 100;

    private DiskCache(File directory) {
        // Access order (true) makes each read move an entry to the end, so the eldest entry stays
        // first.
        this.entries = Collections.synchronizedMap(new LinkedHashMap<String, String>(maxEntries, 0.75f, true));
        this.directory = directory;
        maxSize = defaultMaxSize;
    }

    public static DiskCache open(File baseDirectory) {
        if(!baseDirectory.exists()) {
            baseDirectory.mkdirs();
        }

        // Returns null rather than throwing when the directory is still missing after mkdirs, is
        // read-only, or lacks space.
        if(baseDirectory.isDirectory() && baseDirectory.canWrite() && ActionUtils.getUsableSpace(baseDirectory) > defaultMaxSize) {
            return new DiskCache(baseDirectory);
        }
        return null;
    }

    public static void clearCacheFiles(File cacheLocation) {
        File[] cacheFiles = cacheLocation.listFiles(CACHE_FILTER);
        // listFiles returns null when the path is not a directory or cannot be read.
        if (cacheFiles == null) return;
        for(int i = 0; i < cacheFiles.length; i++) {
            cacheFiles[i].delete();
        }
    }


}
