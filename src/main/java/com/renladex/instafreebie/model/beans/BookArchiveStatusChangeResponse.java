/*
 * Gson fills the private status field reflectively; there is no setter.
 */
package com.renladex.instafreebie.model.beans;

public class BookArchiveStatusChangeResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
