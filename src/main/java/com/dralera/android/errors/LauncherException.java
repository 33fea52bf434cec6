/*
 * Checked exception type with an optional message and no state of its own.
 */
package com.dralera.android.errors;

public final class LauncherException extends Exception {
	public LauncherException() {
	}

	public LauncherException(String msg) {
		super(msg);
	}
}
