/*
 * Gson model of a reply that carries a list of attributes along with the shared error and message
 * fields.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttributesResponse extends BaseResponse {

    @SerializedName("attributes")
    public List<EBAttribute> attributes = null;

}
