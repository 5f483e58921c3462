/*
 * Carries one claim from the claims JSON: its int claim id, a string book id, title, author and
 * cover URL. Identity rests on the claim id alone, so equals and hash-based collections treat two
 * copies of a claim as one even when their other fields differ.
 */
package com.renladex.instafreebie.model.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One claimed book as the claims list sends it. Two books are equal when their claim ids are.
 */
public class Book {

    @Expose
    @SerializedName("claim_id")
    private int claimId;

    @Expose
    @SerializedName("book_id")
    private String bookId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("author")
    private String author;

    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    public int getClaimId() {
        return claimId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Claim 7 equals claim 7 whatever the titles; null or a non-Book gives false, because
        // instanceof fails on both.
        return o instanceof Book && ((Book) o).claimId == claimId;
    }

    @Override
    public int hashCode() {
        // The claim id serves as its own hash, so books that are equal always share a hash.
        return claimId;
    }
}
