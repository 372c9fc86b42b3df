/*
 * One ID and name pair read by Gson, used in attribute lists of replies and orders.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBAttribute {
    @SerializedName("id")
    public long id = 0;

    @SerializedName("name")
    public String name = "";
}
