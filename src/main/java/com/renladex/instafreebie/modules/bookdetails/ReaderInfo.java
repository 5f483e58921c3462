/*
 * Describes each supported reader: its package name for install checks and launching, a display
 * name, a tutorial page in the app's assets, a folder under external storage, and a file
 * extension. KINDLE and KINDLE_CLOUD hold identical values; only the constant differs, and
 * ReaderHelper uses it to choose a different route.
 */
package com.renladex.instafreebie.modules.bookdetails;

public enum ReaderInfo {
    KINDLE("com.amazon.kindle", "Kindle", "file:///android_asset/kindle.html", "/kindle/", ".mobi"),
    KINDLE_CLOUD("com.amazon.kindle", "Kindle", "file:///android_asset/kindle.html", "/kindle/", ".mobi"),
    KOBO("com.kobobooks.android", "Kobo", "file:///android_asset/kobo.html", "/Android/data/com.kobobooks.android/files/epubs", ".epub"),
    NOOK("bn.ereader", "Nook", "file:///android_asset/nook.html", "/NOOK/", ".epub");

    public String packageName;
    public String appName;
    public String assetPath;
    public String booksDir;
    public String fileExt;

    ReaderInfo(String packageName, String appName, String assetPath, String booksDir, String fileExt) {
        this.packageName = packageName;
        this.appName = appName;
        this.assetPath = assetPath;
        this.booksDir = booksDir;
        this.fileExt = fileExt;
    }
}
