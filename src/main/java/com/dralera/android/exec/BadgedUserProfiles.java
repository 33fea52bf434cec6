package com.dralera.android.exec;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Support class for storing and retrieving information about user handles in
 * Android 5.0 and later.
 * 
 */
public final class BadgedUserProfiles extends UserManagerProfiles {

	/**
	 * The package manager to handle user badges
	 */
	private final PackageManager packageManager;

	/**
	 * Creates a user profiles manager for Android 5.0
	 * 
	 * @param context
	 *            from which to get the user manager and package manager
	 */
	BadgedUserProfiles(Context context) {
		super(context);

		this.packageManager = context.getPackageManager();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getBadgedIcon(android.graphics
	 * . drawable.Drawable, com.dralera.android.exec.UserHandleCompat)
	 */
	@TargetApi(21)
	@Override
	public final Drawable getBadgedIcon(Drawable icon, UserHandleCompat user) {
		return packageManager.getUserBadgedIcon(icon, user.userHandle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getBadgedLabel(java.lang.
	 * CharSequence, com.dralera.android.exec.UserHandleCompat)
	 */
	@TargetApi(21)
	@Override
	public final CharSequence getBadgedLabel(CharSequence label,
			UserHandleCompat user) {
		return (user == null) ? label : packageManager.getUserBadgedLabel(label,
				user.userHandle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getUsers()
	 */
	@TargetApi(21)
	@Override
	public final List<UserHandleCompat> getUsers() {
		// An unavailable profile list yields an empty result
		List<UserHandle> userHandles = userManager.getUserProfiles();
		if (userHandles == null) {
			return Collections.emptyList();
		}

		ArrayList<UserHandleCompat> users = new ArrayList<UserHandleCompat>(
				userHandles.size());
		for (UserHandle userHandle : userHandles) {
			users.add(UserHandleCompat.of(userHandle));
		}

		return users;
	}
}
