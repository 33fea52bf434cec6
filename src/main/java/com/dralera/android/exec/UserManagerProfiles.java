package com.dralera.android.exec;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.UserManager;

/**
 * Support class for storing and retrieving information about user handles in
 * Android 4.2.
 * 
 */
public class UserManagerProfiles extends LegacyUserProfiles {

	/**
	 * {@link UserManager} instance from the running context
	 */
	protected UserManager userManager;

	/**
	 * Creates a serial number mapper for Android 4.2
	 * 
	 * @param context
	 *            from which to get the user manager
	 */
	UserManagerProfiles(Context context) {
		this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getSerialNumber(
	 * com.dralera.android.exec.UserHandleCompat)
	 */
	@TargetApi(17)
	@Override
	public final long getSerialNumber(UserHandleCompat user) {
		return userManager.getSerialNumberForUser(user.userHandle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getUserHandle(long)
	 */
	@TargetApi(17)
	@Override
	public final UserHandleCompat getUserHandle(long serialNumber) {
		return UserHandleCompat.of(userManager.getUserForSerialNumber(serialNumber));
	}
}
