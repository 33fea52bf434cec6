package com.dralera.android.allApps;

import android.content.Context;

import java.util.HashMap;

/**
 * What the drawer and the action screens share in one process: the display grid, the icon
 * resolver, the app loader and the labels of apps by component. init fills it when the process
 * starts.
 */
public class AppCache implements DeviceProfile.ProfileListener {

    private static AppCache instance;

    /** Built by the first drawer activity of the process */
    public DisplayGrid grid;
    public IconResolver iconResolver;
    public AppSorter appSorter;
    /** App labels keyed by ComponentName */
    public final HashMap<Object, CharSequence> labels = new HashMap<Object, CharSequence>();

    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    /**
     * Creates the icon resolver and the app loader over the application's context.
     */
    public static synchronized void init(Context context) {
        AppCache appCache = getInstance();
        Context appContext = context.getApplicationContext();
        appCache.iconResolver = new IconResolver(appContext);
        appCache.appSorter = new AppSorter(appContext, appCache);
    }

    @Override
    public void onDeviceProfileChanged(DeviceProfile profile) {
        if (iconResolver != null) {
            iconResolver.setDeviceProfile(profile);
        }
    }
}
