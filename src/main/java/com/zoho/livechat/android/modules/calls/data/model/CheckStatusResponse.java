/*
 * Immutable holder for the "status" value of a call status-check response, filled by Gson; @Keep
 * stops shrinking from removing it.
 */
package com.zoho.livechat.android.modules.calls.data.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public final class CheckStatusResponse {

    @SerializedName("status")
    private final String status;

    public CheckStatusResponse(String status) {
        this.status = status;
    }

    public final String getStatus() {
        return this.status;
    }
}
