/*
 * Wraps one private SharedPreferences file holding login state, device identity, the chosen sort
 * position and the id of a book whose archive status changed. Setters write with apply(), so the
 * new value is readable at once while the disk write happens in the background. User id and token
 * pass through putEncrypted with their key name, and the token is decrypted with that same key
 * when read. Sort positions are stored as ints and turned into backend values only when a request
 * needs them.
 */
package com.renladex.instafreebie.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renladex.instafreebie.InstaFreebieApplication;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.utils.security.CryptographerManager;

/**
 * The app's stored values. User id and token are kept encrypted by CryptographerManager; a null
 * value removes the entry.
 */
public class AppUtils {

    /**
     * Entry names in the file; renaming one leaves values saved under the old name unreadable.
     */
    private static final String PREFS_NAME = "instafreebie_prefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_PERMISSION = "permission";
    private static final String KEY_SORT_ORDER = "sort_order";
    private static final String KEY_BOOK_WITH_CHANGED_STATUS = "book_with_changed_status";
    /**
     * Position 2 of book_search_array, the default order.
     */
    private static final int DEFAULT_SORT_ORDER = 2;
    /**
     * The backend's sort_type for each position of book_search_array.
     */
    private static final String[] SORT_TYPES = {"title", "author", "newest", "oldest"};

    /**
     * Opened by name from the application context, so every AppUtils instance reads and writes the
     * same stored entries.
     */
    private final SharedPreferences prefs;

    public AppUtils() {
        prefs = InstaFreebieApplication.getCurrentApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setUserId(String userId) {
        putEncrypted(KEY_USER_ID, userId);
    }

    public void setTokenId(String tokenId) {
        putEncrypted(KEY_TOKEN_ID, tokenId);
    }

    /**
     * Null when no token is stored; a stored token that can't be decrypted ends the session.
     */
    public String getTokenId() throws TokenExpiredException {
        try {
            // A missing entry hands null to decryptValueForKey together with the key name.
            return CryptographerManager.getInstance().decryptValueForKey(prefs.getString(KEY_TOKEN_ID, null), KEY_TOKEN_ID);
        } catch (Exception e) {
            // Every failure, checked or unchecked, becomes TokenExpiredException and keeps only
            // the message, so callers handle a corrupt token the same way as an expired one.
            throw new TokenExpiredException(e.getMessage());
        }
    }

    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getUuid() {
        // Empty string rather than null when no UUID has been saved.
        return prefs.getString(KEY_UUID, "");
    }

    public void setUuid(String uuid) {
        prefs.edit().putString(KEY_UUID, uuid).apply();
    }

    public String getAppId() {
        // Null, unlike the UUID, when nothing is stored.
        return prefs.getString(KEY_APP_ID, null);
    }

    public void setAppId(String appId) {
        prefs.edit().putString(KEY_APP_ID, appId).apply();
    }

    public String getPermission() {
        return prefs.getString(KEY_PERMISSION, null);
    }

    public void setPermission(String permission) {
        prefs.edit().putString(KEY_PERMISSION, permission).apply();
    }

    public void storeSortOrder(int sortOrder) {
        prefs.edit().putInt(KEY_SORT_ORDER, sortOrder).apply();
    }

    public int getStoredSortOrder() {
        // With nothing saved this gives 2, and convertSort(2) then yields "newest".
        return prefs.getInt(KEY_SORT_ORDER, DEFAULT_SORT_ORDER);
    }

    public void cleanSortOrder() {
        // Writes the default rather than removing the key, which gives the same result on the next
        // read.
        storeSortOrder(DEFAULT_SORT_ORDER);
    }

    public String getSortTypeValue(int sortOrder) {
        // Same mapping as convertSort.
        return convertSort(sortOrder);
    }

    public String convertSort(int sortOrder) {
        // There is no range check: only 0 to 3 are valid, and 4 or -1 throws
        // ArrayIndexOutOfBoundsException.
        return SORT_TYPES[sortOrder];
    }

    public String getBookWithChangedStatusId() {
        // Empty string when no id is stored, so comparisons need no null check.
        return prefs.getString(KEY_BOOK_WITH_CHANGED_STATUS, "");
    }

    public void setBookWithChangedStatusId(String bookId) {
        prefs.edit().putString(KEY_BOOK_WITH_CHANGED_STATUS, bookId).apply();
    }

    private void putEncrypted(String key, String value) {
        try {
            // Encryption runs before putString, so a failure leaves the stored value unchanged.
            prefs.edit().putString(key, CryptographerManager.getInstance().encryptValueForKey(value, key)).apply();
        } catch (Exception e) {
            // Wrapped unchecked so the setters need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
