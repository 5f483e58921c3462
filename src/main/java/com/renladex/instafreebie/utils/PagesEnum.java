package com.renladex.instafreebie.utils;

/**
 * The pages of the bottom bar.
 */
public enum PagesEnum {
    LIBRARY, ARCHIVE, SETTINGS
}
