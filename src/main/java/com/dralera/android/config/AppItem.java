/*
 * Holds one spinner choice: an id, the label that toString() returns, and an optional icon given
 * as a resource id of this app or, once a package name is set, of that package, with a tint colour
 * where one is given.
 */
package com.dralera.android.config;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Spinner item with an id, a label and an optional, possibly tinted icon.
 */
public final class AppItem {
	int id;
	String label;
	/**
	 * 0 means no icon; loadIcon then goes straight to the system fallback.
	 */
	int iconResId;
	int iconTint;
	private String packageName;
	
	public AppItem(int id, String label) {
		this.id = id;
		this.label = label;
		this.iconResId = 0;
	}
	
	public AppItem(int id, String label, int iconResId, int iconTint) {
		this.id = id;
		this.label = label;
		this.iconResId = iconResId;
		this.iconTint = iconTint;
	}
	
	public AppItem(int id, String label, int iconResId, String packageName) {
		this.id = id;
		this.label = label;
		this.iconResId = iconResId;
		this.packageName = packageName;
	}
	
	/**
	 * Looks iconResId up in the named package's resources at the screen density; if the package or
	 * the resource cannot be found, or there is no icon, the system default app icon is returned
	 * instead.
	 */
	public final Drawable loadIcon(PackageManager packageManager) {
		Drawable drawable = null;
		if (iconResId != 0)	{
			Resources resources = null;
			try {
				resources = packageManager.getResourcesForApplication(packageName);
			} catch (PackageManager.NameNotFoundException e) {}
			if (resources != null) {
				try {
					drawable = android.support.v4.content.res.ResourcesCompat.getDrawableForDensity(resources, iconResId, resources.getDisplayMetrics().densityDpi, null);
				} catch (Resources.NotFoundException ignored) {}
			}
		}
		if (drawable == null) {
			Resources system = Resources.getSystem();
			drawable = android.support.v4.content.res.ResourcesCompat.getDrawableForDensity(system, android.R.mipmap.sym_def_app_icon, system.getDisplayMetrics().densityDpi, null);
		}
		return drawable;
	}
	
	public final boolean hasNoPackage() {
		return packageName == null;
	}
	
	@Override
	public final String toString() {
		return label;
	}
}
