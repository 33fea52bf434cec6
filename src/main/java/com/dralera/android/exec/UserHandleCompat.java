package com.dralera.android.exec;

import android.os.Build;
import android.os.UserHandle;

/**
 * Represents a user on a multi-user device.
 * 
 * A compatibility class for
 * http://developer.android.com/reference/android/os/UserHandle.html which was
 * introduced in API17.
 */
public final class UserHandleCompat {

	/**
	 * The user underlying this {@link UserHandleCompat}
	 */
	public UserHandle userHandle;

	private UserHandleCompat() {

	}

	private UserHandleCompat(UserHandle userHandle) {
		this.userHandle = userHandle;
	}

	/**
	 * Returns a {@link UserHandleCompat} for the current process.
	 * 
	 * @see android.os.Process#myUserHandle()
	 */
	public static UserHandleCompat getCurrent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return new UserHandleCompat(android.os.Process.myUserHandle());
		} else {
			return new UserHandleCompat();
		}
	}

	static UserHandleCompat of(UserHandle userHandle) {
		if (userHandle == null) {
			return null;
		} else {
			return new UserHandleCompat(userHandle);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof UserHandleCompat)) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return this.userHandle.equals(((UserHandleCompat) o).userHandle);
		} else {
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return this.userHandle.hashCode();
		} else {
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return this.userHandle.toString();
		} else {
			return "";
		}
	}
}
