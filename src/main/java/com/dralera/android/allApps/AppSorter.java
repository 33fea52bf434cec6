package com.dralera.android.allApps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Pair;

import com.dralera.android.exec.AppEntry;
import com.dralera.android.exec.AppRepository;
import com.dralera.android.exec.UserHandleCompat;
import com.dralera.android.exec.UserProfiles;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Loads the launcher apps of every user into one list, which it hands to its callbacks (the
 * drawer) and keeps up to date as packages are added, changed and removed. The drawer keeps
 * that same list, sorted by getComparator(); while the drawer is paused changes only reach the
 * list and the drawer rebuilds its pages when it resumes.
 */
public class AppSorter {

    /** The drawer's side; called on the main thread */
    public interface Callbacks {
        void onAppsLoaded(ArrayList<AppInfo> apps);

        void onAppsUpdated(ArrayList<String> packages, ArrayList<AppInfo> apps, UserHandleCompat user);

        void onPackagesChanged(ArrayList<Long> profileIds, ArrayList<PackageItem> added,
                               ArrayList<PackageItem> changed, ArrayList<AppInfo> apps);

        /** True when the callbacks are paused and will reload by themselves on resume */
        boolean deferWhilePaused();

        void onAppsRemoved(ArrayList<AppInfo> apps);
    }

    /** Orders apps by label, then by component and user, so that no two apps compare equal */
    private static final Comparator<AppInfo> APP_COMPARATOR = new Comparator<AppInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppInfo a, AppInfo b) {
            int result = collator.compare(a.title.toString(), b.title.toString());
            if (result == 0) {
                result = a.componentName.compareTo(b.componentName);
            }
            if (result == 0) {
                result = a.user.toString().compareTo(b.user.toString());
            }
            return result;
        }
    };

    /**
     * Orders launcher entries by the labels in the given map (keyed by component), falling back
     * to the entry's own label.
     */
    public static class AppComparator implements Comparator<AppEntry> {
        private final Collator collator = Collator.getInstance();
        private final HashMap<Object, CharSequence> labels;

        public AppComparator(HashMap<Object, CharSequence> labels) {
            this.labels = labels;
        }

        @Override
        public int compare(AppEntry a, AppEntry b) {
            return collator.compare(labelOf(a), labelOf(b));
        }

        private String labelOf(AppEntry entry) {
            CharSequence label = labels.get(entry.getComponent());
            if (label == null) {
                label = entry.getLabel();
            }
            return label == null ? entry.getComponent().getPackageName() : label.toString();
        }
    }

    private final Context context;
    private final AppCache appCache;
    private WeakReference<Callbacks> callbacks = new WeakReference<Callbacks>(null);
    /** The loaded apps, shared with the drawer; null until the first load ends */
    private ArrayList<AppInfo> apps;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() == null) {
                return;
            }
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // A replaced package is removed and then added again: only the add counts.
                if (!replacing) {
                    packageRemoved(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                packageAdded(packageName);
            } else {
                packageUpdated(packageName);
            }
        }
    };

    AppSorter(Context context, AppCache appCache) {
        this.context = context;
        this.appCache = appCache;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    public static Comparator<AppInfo> getComparator() {
        return APP_COMPARATOR;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = new WeakReference<Callbacks>(callbacks);
    }

    /**
     * Binds the apps to the callbacks: the list already loaded unless reload is set, else a new
     * list loaded off the main thread. The pages are built by the drawer from its current page,
     * so the whole list is bound at once.
     */
    public void startLoader(boolean reload, int currentPage) {
        if (!reload && apps != null) {
            Callbacks target = callbacks.get();
            if (target != null) {
                target.onAppsLoaded(apps);
            }
            return;
        }
        new AsyncTask<Void, Void, ArrayList<AppInfo>>() {
            @Override
            protected ArrayList<AppInfo> doInBackground(Void... params) {
                UserProfiles profiles = UserProfiles.create(context);
                ArrayList<AppInfo> loaded = new ArrayList<AppInfo>();
                for (UserHandleCompat user : profiles.getUsers()) {
                    loaded.addAll(loadPackage(null, user, profiles));
                }
                return loaded;
            }

            @Override
            protected void onPostExecute(ArrayList<AppInfo> loaded) {
                apps = loaded;
                Callbacks target = callbacks.get();
                if (target != null) {
                    target.onAppsLoaded(loaded);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ArrayList<AppInfo> loadPackage(String packageName, UserHandleCompat user, UserProfiles profiles) {
        ArrayList<AppInfo> loaded = new ArrayList<AppInfo>();
        for (AppEntry entry : AppRepository.getInstance(context).loadApps(packageName, user)) {
            loaded.add(new AppInfo(entry, appCache.iconResolver, appCache.labels, profiles));
        }
        return loaded;
    }

    /** Removes the package's apps of the current user from the list and returns them */
    private ArrayList<AppInfo> removePackage(String packageName, UserHandleCompat user) {
        ArrayList<AppInfo> removed = new ArrayList<AppInfo>();
        for (int i = apps.size() - 1; i >= 0; i--) {
            AppInfo app = apps.get(i);
            if (app.user.equals(user) && app.componentName.getPackageName().equals(packageName)) {
                removed.add(apps.remove(i));
            }
        }
        return removed;
    }

    private void insertSorted(ArrayList<AppInfo> added) {
        for (AppInfo app : added) {
            int index = Collections.binarySearch(apps, app, APP_COMPARATOR);
            if (index < 0) {
                apps.add(-(index + 1), app);
            }
        }
    }

    /** The callbacks to tell now, or null when there are none or they reload on resume */
    private Callbacks activeCallbacks() {
        Callbacks target = callbacks.get();
        return target == null || target.deferWhilePaused() ? null : target;
    }

    void packageAdded(String packageName) {
        if (apps == null) {
            return;
        }
        UserHandleCompat user = UserHandleCompat.getCurrent();
        UserProfiles profiles = UserProfiles.create(context);
        ArrayList<AppInfo> added = loadPackage(packageName, user, profiles);
        insertSorted(added);
        Callbacks target = activeCallbacks();
        if (target != null) {
            ArrayList<Long> profileIds = new ArrayList<Long>();
            profileIds.add(profiles.getSerialNumber(user));
            ArrayList<PackageItem> packages = new ArrayList<PackageItem>();
            packages.add(new PackageItem(packageName, user));
            target.onPackagesChanged(profileIds, packages, null, added);
        }
    }

    void packageUpdated(String packageName) {
        if (apps == null) {
            return;
        }
        UserHandleCompat user = UserHandleCompat.getCurrent();
        // The icons and labels of an updated package are loaded again.
        for (AppInfo app : removePackage(packageName, user)) {
            synchronized (appCache.iconResolver.cache) {
                appCache.iconResolver.cache.remove(Pair.create(app.componentName, app.user));
            }
        }
        ArrayList<AppInfo> updated = loadPackage(packageName, user, UserProfiles.create(context));
        insertSorted(updated);
        Callbacks target = activeCallbacks();
        if (target != null) {
            ArrayList<String> packages = new ArrayList<String>();
            packages.add(packageName);
            target.onAppsUpdated(packages, updated, user);
        }
    }

    void packageRemoved(String packageName) {
        if (apps == null) {
            return;
        }
        ArrayList<AppInfo> removed = removePackage(packageName, UserHandleCompat.getCurrent());
        Callbacks target = activeCallbacks();
        if (target != null) {
            target.onAppsRemoved(removed);
        }
    }
}
