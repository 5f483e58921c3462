package com.renladex.instafreebie.model.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The error body of a non-2xx response, parsed by MvpResponseCallback.
 */
public class ErrorResponse {

    @Expose
    @SerializedName("exception")
    private String exception;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("errors")
    private Errors errors;

    public String getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public Errors getErrors() {
        return errors;
    }

    /**
     * Validation messages per field; the app shows those of the password.
     */
    public static class Errors {

        @Expose
        @SerializedName("password")
        private List<String> password;

        public List<String> getPassword() {
            return password;
        }
    }
}
