package com.zenvavan.android;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * The host's part for Cast: Robolectric has no Google Play services, whose cast module CastContext
 * loads, and no Cast receivers (devices). The app gets a CastContext that no session ever reaches.
 */
@Implements(CastContext.class)
public class CastContextShadow {
    private static CastContext sShared;

    @Implementation
    public static synchronized CastContext getSharedInstance(Context context) throws Exception {
        if (sShared == null) {
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object u = unsafe.get(null);
            sShared = (CastContext) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, CastContext.class);
        }
        return sShared;
    }
}
