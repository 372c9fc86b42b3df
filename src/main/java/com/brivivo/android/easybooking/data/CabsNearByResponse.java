/*
 * Gson reply that lists cabs; the list stays null when the "cabs" key is missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CabsNearByResponse extends BaseResponse {

    @SerializedName("cabs")
    public List<EBCab> cabs = null;
}
