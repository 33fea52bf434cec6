package com.dralera.android.exec;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for storing and retrieving information about user handles in
 * Android 4.1 and prior.
 * 
 */
public class LegacyUserProfiles extends UserProfiles {

	/**
	 * Creates a serial number mapper for legacy Android versions.
	 */
	LegacyUserProfiles() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getSerialNumber(
	 * com.dralera.android.exec.UserHandleCompat)
	 */
	@Override
	public long getSerialNumber(UserHandleCompat user) {
		return 0L;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getBadgedIcon(android.
	 * graphics.drawable.Drawable, com.dralera.android.exec.UserHandleCompat)
	 */
	@Override
	public Drawable getBadgedIcon(Drawable icon, UserHandleCompat user) {
		// There are no user badges on older Android versions
		return icon;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getUserHandle(long)
	 */
	@Override
	public UserHandleCompat getUserHandle(long serialNumber) {
		return UserHandleCompat.getCurrent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getBadgedLabel(java.
	 * lang.CharSequence, com.dralera.android.exec.UserHandleCompat)
	 */
	@Override
	public CharSequence getBadgedLabel(CharSequence label, UserHandleCompat user) {
		// There are no user badges on older Android versions
		return label;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dralera.android.exec.UserProfiles#getUsers()
	 */
	@Override
	public List<UserHandleCompat> getUsers() {
		List<UserHandleCompat> listResult = new ArrayList<UserHandleCompat>(1);
		listResult.add(UserHandleCompat.getCurrent());
		return listResult;
	}
}
