/*
 * Mutable holder for a named map point and an icon string; the name and icon start empty and the
 * location starts null.
 */
package com.brivivo.android.easybooking.data;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private String mName = "";
    private LatLng mLocation = null;
    private String mIcon = "";

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    /**
     * Stores the reference as given, null included, so getLocation can return null after this
     * call.
     */
    public void setLocation(LatLng location) {
        this.mLocation = location;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }


}
