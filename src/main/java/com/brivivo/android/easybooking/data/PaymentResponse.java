/*
 * Gson reply to a payment, adding an approval code that is empty by default.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

public class PaymentResponse extends BaseResponse
{
    @SerializedName("approval_code")
    public String approval_code = "";

}
