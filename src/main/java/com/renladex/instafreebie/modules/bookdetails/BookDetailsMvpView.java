/*
 * Methods the presenter calls on the book details screen: progress, errors, an expired session,
 * the archive status result, and two download paths chosen by whether a reader was picked.
 */
package com.renladex.instafreebie.modules.bookdetails;

import com.renladex.instafreebie.base.MvpView;

public interface BookDetailsMvpView extends MvpView {

    void downloadFailed(int errorCode);

    void connectionFailed();

    void fileIsEmpty();

    void kindleCloudIntent();

    void onPermissionsGranted();

    void showError(String error);

    void showProgress(boolean isShow);

    void sessionExpired();

    void bookStatusUpdated();

    void downloadBook(String bookTitle, String claimId);

    void downloadBookForReader(ReaderInfo readerInfo, String bookTitle, String claimId);
}
