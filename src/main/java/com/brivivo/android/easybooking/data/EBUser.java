/*
 * Profile of one user read by Gson: ID, name, gender, birthday, phone, picture ID and a postal
 * address given as two lines plus city, state, zipcode and country.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBUser
{
    @SerializedName("id")
    public long id = 0;

    @SerializedName("name")
    public String name = "";

    @SerializedName("gender")
    public String gender = "";

    /**
     * Kept as a raw string; nothing here parses a date, so callers handle its format.
     */
    @SerializedName("birthday")
    public String birthday = "";

    @SerializedName("phone")
    public String phone = "";

    /**
     * The Java name pictureID differs from the JSON key picture_id; the annotation is what links
     * them.
     */
    @SerializedName("picture_id")
    public long pictureID  = 0;

    @SerializedName("address1")
    public String address1 = "";

    @SerializedName("address2")
    public String address2 = "";

    @SerializedName("city")
    public String city = "";

    @SerializedName("state")
    public String state = "";

    @SerializedName("zipcode")
    public String zipcode = "";

    @SerializedName("country")
    public String country = "";
}
