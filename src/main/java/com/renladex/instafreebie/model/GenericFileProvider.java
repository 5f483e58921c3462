/*
 * Subclass of the support library FileProvider that adds nothing, so it serves files exactly as
 * FileProvider does.
 */
package com.renladex.instafreebie.model;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
