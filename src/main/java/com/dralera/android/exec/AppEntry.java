package com.dralera.android.exec;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Pair;

/**
 * One launcher activity of one user, as listed by {@link AppRepository}. Activities of the current
 * user come from the package manager; those of other profiles from LauncherApps (Android 5.0+).
 */
public final class AppEntry {

	private final ComponentName component;
	private final ApplicationInfo applicationInfo;
	private final CharSequence label;
	private final UserHandleCompat user;
	/** A ResolveInfo for the current user, a LauncherActivityInfo for another profile */
	private final Object source;

	AppEntry(ResolveInfo info, PackageManager packageManager, UserHandleCompat user) {
		this.component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		this.applicationInfo = info.activityInfo.applicationInfo;
		this.label = info.loadLabel(packageManager);
		this.user = user;
		this.source = info;
	}

	@TargetApi(21)
	AppEntry(LauncherActivityInfo info, UserHandleCompat user) {
		this.component = info.getComponentName();
		this.applicationInfo = info.getApplicationInfo();
		this.label = info.getLabel();
		this.user = user;
		this.source = info;
	}

	public ComponentName getComponent() {
		return component;
	}

	/**
	 * The key of this activity in the icon cache: its component and its user.
	 */
	public Pair<ComponentName, UserHandleCompat> getKey() {
		return Pair.create(component, user);
	}

	public CharSequence getLabel() {
		return label;
	}

	public UserHandleCompat getUser() {
		return user;
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	/**
	 * The activity's icon; another profile's icon carries that profile's badge.
	 */
	@TargetApi(21)
	public Drawable loadIcon(PackageManager packageManager) {
		if (source instanceof ResolveInfo) {
			return ((ResolveInfo) source).loadIcon(packageManager);
		}
		return ((LauncherActivityInfo) source).getBadgedIcon(0);
	}
}
