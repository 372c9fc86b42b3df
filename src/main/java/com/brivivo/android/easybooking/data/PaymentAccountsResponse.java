/*
 * Gson reply that lists payment accounts; the list stays null when the "accounts" key is missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentAccountsResponse extends BaseResponse {

    @SerializedName("accounts")
    public List<EBUserAccount> accounts = null;

}
