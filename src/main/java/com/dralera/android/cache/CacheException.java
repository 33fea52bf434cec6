/*
 * Checked exception whose message is always null; only its type carries meaning.
 */
package com.dralera.android.cache;

public final class CacheException extends Exception {
	public CacheException() {
	    super((String)null);
	}
}
