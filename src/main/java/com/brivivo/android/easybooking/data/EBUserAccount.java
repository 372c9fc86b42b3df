/*
 * One payment account read by Gson as an ID, a code and a name.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class EBUserAccount
{
    @SerializedName("id")
    public long id = 0;

    @SerializedName("code")
    public String code = "";

    @SerializedName("name")
    public String name = "";

    /**
     * Returns only the name, so anything that renders these objects through toString shows the
     * account name.
     */
    public String toString() {
        return name;
    }
}
