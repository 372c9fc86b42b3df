/*
 * Gson reply wrapping one tracking record, read from the JSON key "order" rather than the field
 * name.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class TrackingResponse extends BaseResponse {

    @SerializedName("order")
    public EBTrackingRecord trackingRecord = null;

}
