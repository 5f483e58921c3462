/*
 * Lets the book downloader report each kind of download failure.
 */
package com.renladex.instafreebie.modules.bookdetails;

public interface DownloadCallback {

    void onDownloadFailed(int errorCode);

    void onConnectionFailed();

    void onFileIsEmpty();

    void onKindleCloudIntent();
}
