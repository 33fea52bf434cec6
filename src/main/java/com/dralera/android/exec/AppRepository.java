package com.dralera.android.exec;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.dralera.android.allApps.VersionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the launcher activities of a user and starts them, for the current user through the
 * package manager and for other profiles through LauncherApps (Android 5.0+).
 */
public final class AppRepository {

	private static AppRepository instance;

	private final Context context;
	private final PackageManager packageManager;

	private AppRepository(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	public static synchronized AppRepository getInstance(Context context) {
		if (instance == null) {
			instance = new AppRepository(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the launcher activities of the given package, or of every package when packageName
	 * is null, that the given user can start.
	 */
	@TargetApi(21)
	public List<AppEntry> loadApps(String packageName, UserHandleCompat user) {
		List<AppEntry> apps = new ArrayList<AppEntry>();
		if (VersionUtils.isLollipopOrAbove() && !user.equals(UserHandleCompat.getCurrent())) {
			LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
			for (LauncherActivityInfo info : launcherApps.getActivityList(packageName, user.userHandle)) {
				apps.add(new AppEntry(info, user));
			}
		} else {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.setPackage(packageName);
			for (ResolveInfo info : packageManager.queryIntentActivities(mainIntent, 0)) {
				apps.add(new AppEntry(info, packageManager, user));
			}
		}
		return apps;
	}

	/**
	 * Starts the main activity of component as the given user. Before Android 5.0 there is only the
	 * current user, so the activity is started directly.
	 */
	@TargetApi(21)
	public void startActivityForProfile(ComponentName component, UserHandleCompat user,
			Rect sourceBounds, Bundle opts) {
		if (VersionUtils.isLollipopOrAbove()) {
			LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
			launcherApps.startMainActivity(component, user.userHandle, sourceBounds, opts);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(component);
			intent.setSourceBounds(sourceBounds);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				context.startActivity(intent, opts);
			} else {
				context.startActivity(intent);
			}
		}
	}
}
