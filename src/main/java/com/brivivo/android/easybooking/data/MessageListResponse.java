/*
 * Gson reply that carries a list of messages; the list stays null when the "messages" key is
 * missing.
 */
package com.brivivo.android.easybooking.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageListResponse extends BaseResponse {

    @SerializedName("messages")
    public List<EBMessage> messages = null;

}
