package com.dralera.android.allApps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.dralera.android.exec.AppEntry;
import com.dralera.android.exec.AppRepository;
import com.dralera.android.exec.UserHandleCompat;

import java.util.HashMap;

/**
 * Loads app icons as bitmaps of the drawer's icon size, with their labels, and keeps them by
 * component and user. Callers may hold the cache's lock over several calls.
 */
public class IconResolver {

    /** An icon and the label that came with it */
    public static final class CacheEntry {
        public Bitmap bitmap;
        public CharSequence title;
    }

    /** Keyed by AppEntry.getKey(); also the lock of this resolver */
    public final HashMap<Object, CacheEntry> cache = new HashMap<Object, CacheEntry>();

    private final Context context;
    private final PackageManager packageManager;
    private int iconSize;
    private Bitmap defaultIcon;

    IconResolver(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * Takes the profile's icon size; a new size drops the icons made at the old one.
     */
    public void setDeviceProfile(DeviceProfile profile) {
        synchronized (cache) {
            if (profile.iconSize != iconSize) {
                iconSize = profile.iconSize;
                cache.clear();
                defaultIcon = null;
            }
        }
    }

    /**
     * The icon of the activity the intent names, loaded into the cache on first use. An intent
     * without a component, or whose activity the user cannot start, gets the default icon.
     */
    public Bitmap getIcon(Intent intent, UserHandleCompat user) {
        ComponentName component = intent.getComponent();
        synchronized (cache) {
            CacheEntry entry = null;
            if (component != null) {
                entry = cache.get(Pair.create(component, user));
                if (entry == null) {
                    for (AppEntry app : AppRepository.getInstance(context).loadApps(component.getPackageName(), user)) {
                        if (app.getComponent().equals(component)) {
                            entry = resolve(component, app, null, app.getKey(), false);
                        }
                    }
                }
            }
            if (entry != null) {
                return entry.bitmap;
            }
            if (defaultIcon == null) {
                defaultIcon = createIconBitmap(packageManager.getDefaultActivityIcon());
            }
            return defaultIcon;
        }
    }

    /**
     * Returns the cached icon and label of app under key, loading them when missing or when
     * reload is set. The label is also put into labels (when given) under the component.
     */
    public CacheEntry resolve(ComponentName component, AppEntry app,
                              HashMap<Object, CharSequence> labels, Object key, boolean reload) {
        synchronized (cache) {
            CacheEntry entry = cache.get(key);
            if (entry == null || reload) {
                entry = new CacheEntry();
                entry.title = app.getLabel();
                if (entry.title == null) {
                    entry.title = component.getPackageName();
                }
                entry.bitmap = createIconBitmap(app.loadIcon(packageManager));
                cache.put(key, entry);
            }
            if (labels != null) {
                labels.put(component, entry.title);
            }
            return entry;
        }
    }

    private Bitmap createIconBitmap(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Rect oldBounds = new Rect(icon.getBounds());
        icon.setBounds(0, 0, iconSize, iconSize);
        icon.draw(new Canvas(bitmap));
        icon.setBounds(oldBounds);
        return bitmap;
    }
}
