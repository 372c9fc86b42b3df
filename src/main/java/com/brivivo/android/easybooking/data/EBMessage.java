/*
 * One message read by Gson, tied to an order and a driver, with its sent time kept as a raw
 * string.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBMessage {
    @SerializedName("id")
    public long id = 0;

    @SerializedName("content")
    public String content = "";

    @SerializedName("sent_time")
    public String sent_time = "";

    /**
     * Defaults to false, so a message with no "is_read" key reads as unread.
     */
    @SerializedName("is_read")
    public boolean is_read = false;

    @SerializedName("order_id")
    public long order_id = 0;

    @SerializedName("driver_id")
    public long driver_id = 0;

    @SerializedName("driver_name")
    public String driver_name = "";
}
