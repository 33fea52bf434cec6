package com.dralera.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.cache.ActionUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports follow the "acra_prefs" preferences (PreferencesFragment writes "acra.disable").
 * No form, form key or mail address is named, so ACRA keeps its reports and sends none.
 */
@ReportsCrashes(formKey = "", sharedPreferencesName = "acra_prefs", sharedPreferencesMode = Context.MODE_PRIVATE)
public class CsApplication extends Application {
    /**
     * The analytics tracking id was removed from this source; the tracker sends nothing.
     */
    private static final String TRACKING_ID_PLACEHOLDER = "TRACKING_ID_PLACEHOLDER";
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        ActionUtils.setAppContext(this);
        AppCache.init(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID_PLACEHOLDER);
        }
        return tracker;
    }
}
