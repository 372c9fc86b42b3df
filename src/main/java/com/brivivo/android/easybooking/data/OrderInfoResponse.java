/*
 * Gson reply wrapping one full order under "order"; the field stays null when the key is missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class OrderInfoResponse extends BaseResponse {

    @SerializedName("order")
    public EBFullOrder order = null;
}
