/*
 * Gson reply to a login, adding the user ID and a token, which default to 0 and empty.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse
{
    @SerializedName("id")
    public int id = 0;

    @SerializedName("token")
    public String token = "";

}
