/*
 * Gson reply that lists orders in their short form; the list stays null when the "orders" key is
 * missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CurrentRideResponse extends BaseResponse {
    @SerializedName("orders")
    public List<EBBaseOrder> orders = null;
}
