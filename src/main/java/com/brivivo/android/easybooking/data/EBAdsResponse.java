/*
 * Gson reply that describes one ad: its ID, name, link, image ID, a token and a duration. A
 * missing key leaves the field at its default, 0 for numbers and empty for strings.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBAdsResponse extends BaseResponse {

    @SerializedName("id")
    public long id = 0;

    @SerializedName("name")
    public String name = "";

    @SerializedName("link")
    public String link = "";

    @SerializedName("image_id")
    public long image_id = 0;

    @SerializedName("token")
    public String token = "";

    @SerializedName("duration")
    public long duration = 0;
}
