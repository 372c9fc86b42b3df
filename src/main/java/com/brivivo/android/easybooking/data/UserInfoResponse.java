/*
 * Gson reply wrapping one user profile under "user"; the field stays null when the key is missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class UserInfoResponse extends BaseResponse
{
    @SerializedName("user")
    public EBUser user = null;

}
