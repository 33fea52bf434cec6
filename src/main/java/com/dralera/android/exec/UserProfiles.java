package com.dralera.android.exec;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.dralera.android.allApps.VersionUtils;

import java.util.List;

/**
 * Maps {@link UserHandleCompat} to serial numbers and vice versa. This allows
 * storing user handles in a serializable format since {@link UserHandleCompat}
 * s themselves are not {@link java.io.Serializable}
 * 
 */
public abstract class UserProfiles {

	protected UserProfiles() {
	}

	/**
	 * Creates a user profile manager based on the running platform.
	 */
	public static UserProfiles create(Context context) {
		if (VersionUtils.isLollipopOrAbove()) {
			return new BadgedUserProfiles(context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return new UserManagerProfiles(context);
		} else {
			return new LegacyUserProfiles();
		}
	}

	/**
	 * Gets the serial number that represents a user handle
	 * 
	 * @param user
	 *            The user handle
	 */
	public abstract long getSerialNumber(UserHandleCompat user);

	/**
	 * Badges a drawable for a specified user
	 * 
	 * @param icon
	 *            drawable to badge
	 * @param user
	 *            user handle for badging
	 * @return A drawable that combines the original icon and a badge as
	 *         determined by the system.
	 */
	public abstract Drawable getBadgedIcon(Drawable icon, UserHandleCompat user);

	/**
	 * Gets the user handle that was previously serialized by
	 * {@link #getSerialNumber}
	 * 
	 * @param serialNumber The serial number to convert to a user handle
	 */
	public abstract UserHandleCompat getUserHandle(long serialNumber);

	/**
	 * Returns a label to be displayed on a badged app's icon
	 * 
	 * @param label
	 *            original label
	 * @param user
	 *            user handle for badging
	 * @return A label that combines the original label and a badge as
	 *         determined by the system.
	 */
	public abstract CharSequence getBadgedLabel(CharSequence label,
			UserHandleCompat user);

	/**
	 * Returns the list of profiles for the current user associated with this
	 * context.
	 */
	public abstract List<UserHandleCompat> getUsers();
}
