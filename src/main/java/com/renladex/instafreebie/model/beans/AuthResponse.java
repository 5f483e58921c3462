/*
 * Holds the token endpoint's JSON answer: the access token, an error value and a message. It only
 * has getters, so Gson fills the fields and callers read them.
 */
package com.renladex.instafreebie.model.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Mapped by Gson. error stays "" when the response has no "error" field.
 */
public class AuthResponse {

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("error")
    private String error = "";

    @Expose
    @SerializedName("message")
    private String message;

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
