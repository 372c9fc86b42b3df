/*
 * One cab read by Gson, given as a coordinate plus a vehicle ID.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBCab {

    /**
     * Plain doubles read as 0.0 when the key is missing.
     */
    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("vehicle_id")
    public String vehicle_id = "";

}
