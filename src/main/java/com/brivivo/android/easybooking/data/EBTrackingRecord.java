/*
 * Live state of one order as Gson reads it: the order, reservation and driver IDs, the driver
 * name, the vehicle ID, a current location and a status string.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBTrackingRecord {

    @SerializedName("order_id")
    public long order_id = 0;

    @SerializedName("reservation_id")
    public long reservation_id = 0;

    @SerializedName("driver_id")
    public long driver_id = 0;

    @SerializedName("driver_name")
    public String driver_name = "";

    @SerializedName("vehicle_id")
    public String vehicle_id = "";

    /**
     * Stays null when the reply has no location, so check it before reading coordinates.
     */
    @SerializedName("location")
    public EBLocation location = null;

    @SerializedName("status")
    public String status = "";

}
