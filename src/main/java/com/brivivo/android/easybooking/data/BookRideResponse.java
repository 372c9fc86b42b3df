/*
 * Gson reply to a booking request, adding the order and reservation IDs; each stays 0 when its key
 * is missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class BookRideResponse extends BaseResponse {

    @SerializedName("order_id")
    public long order_id = 0;

    @SerializedName("reservation_id")
    public long reservation_id = 0;
}
