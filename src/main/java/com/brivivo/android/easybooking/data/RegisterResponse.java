/*
 * Gson reply to a registration, adding the returned ID, which is 0 by default.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse extends BaseResponse
{
    @SerializedName("id")
    public int id = 0;
}
