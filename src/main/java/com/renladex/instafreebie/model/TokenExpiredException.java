/*
 * Checked exception carrying only a message, declared by both BookDownloader download methods.
 */
package com.renladex.instafreebie.model;

public class TokenExpiredException extends Exception {
    public TokenExpiredException(String message) {
        super(message);
    }
}
