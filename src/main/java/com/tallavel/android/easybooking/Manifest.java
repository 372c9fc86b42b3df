/*
 * Exposes the app's custom MAPS_RECEIVE permission name as a compile-time string constant.
 */
package com.tallavel.android.easybooking;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="com.tallavel.android.easybooking.permission.MAPS_RECEIVE";
    }
}
