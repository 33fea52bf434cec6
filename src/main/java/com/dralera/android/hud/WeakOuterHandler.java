/*
 * A Handler on the creating thread's looper that holds its outer object only through a weak
 * reference, so queued messages do not keep that object alive. A null outer object is rejected
 * with a NullPointerException.
 */
package com.dralera.android.hud;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class WeakOuterHandler<T> extends Handler {
    final protected WeakReference<T> outerRef;

    public WeakOuterHandler(T outerInstance) {
        this(outerInstance, Looper.myLooper());
    }

    private WeakOuterHandler(T outerInstance,
                             Looper looper) {
        super(looper);
        if (outerInstance == null) {
            throw new NullPointerException("outerInstance is null");
        }
        outerRef = new WeakReference<T>(outerInstance);
    }
}
