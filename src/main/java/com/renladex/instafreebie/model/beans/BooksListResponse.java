/*
 * Holds the list of Book claims and a status string read from JSON.
 */
package com.renladex.instafreebie.model.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BooksListResponse {

    /**
     * If the reply lacks a claims key, the getter returns null rather than an empty list.
     */
    @Expose
    @SerializedName("claims")
    private List<Book> claims = null;

    @Expose
    @SerializedName("status")
    private String status;

    public List<Book> getClaims() {
        return claims;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setClaims(List<Book> claims) {
        this.claims = claims;
    }
}
