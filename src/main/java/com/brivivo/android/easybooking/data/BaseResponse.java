/*
 * Reply fields shared by every Gson response; error starts at -1, so a reply with no "error" key
 * keeps -1.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class BaseResponse
{
    @SerializedName("error")
    public int error = -1;

    @SerializedName("message")
    public String message = "";

}
