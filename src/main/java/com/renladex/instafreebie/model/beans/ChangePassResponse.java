package com.renladex.instafreebie.model.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Mapped by Gson. errors stays null when the password was changed.
 */
public class ChangePassResponse {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("errors")
    private ErrorResponse.Errors errors;

    public String getMessage() {
        return message;
    }

    public ErrorResponse.Errors getErrors() {
        return errors;
    }
}
