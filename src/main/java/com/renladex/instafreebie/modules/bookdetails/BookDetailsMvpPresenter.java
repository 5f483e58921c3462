/*
 * Drives the book details screen: it routes a download to the plain or the reader-specific view
 * method and sends the archive toggle request. archiveCall reads the stored token and device id,
 * posts the book id with device details, and handles the reply through MvpResponseCallback, which
 * skips the callbacks if the view is gone. The outcome of a status change is stored through
 * AppUtils by updateBookWithChangedStatus.
 */
package com.renladex.instafreebie.modules.bookdetails;

import android.os.Build;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.model.api.InstafreebieApi;
import com.renladex.instafreebie.model.api.MvpResponseCallback;
import com.renladex.instafreebie.model.beans.BookArchiveStatusChangeResponse;
import com.renladex.instafreebie.model.beans.ErrorResponse;
import com.renladex.instafreebie.utils.AppUtils;

class BookDetailsMvpPresenter extends MvpPresenter<BookDetailsMvpView> {

    private AppUtils utils = new AppUtils();

    private BookDetailsMvpPresenter() {

    }

    /**
     * Returns a new presenter on every call; no instance is shared across screens.
     */
    static BookDetailsMvpPresenter getInstance() {
        return new BookDetailsMvpPresenter();
    }

    /**
     * With no readerInfo the plain download runs; otherwise the reader-specific one does.
     */
    void downloadBook(ReaderInfo readerInfo, String bookTitle, String claimId){
        if (readerInfo == null) {
            view().downloadBook(bookTitle, claimId);
        } else {
            view().downloadBookForReader(readerInfo, bookTitle, claimId);
        }
    }

    void updateBookWithChangedStatus(String bookWithChangedStatusId) {
        utils.setBookWithChangedStatusId(bookWithChangedStatusId);
    }

    void archiveCall(String bookId) throws TokenExpiredException {
        String authToken = utils.getTokenId();
        String versionOS = Build.VERSION.RELEASE;
        String uuid = utils.getUuid();
        // Shown before the request is queued; onSuccess and onError hide it again.
        view().showProgress(true);
        // The OS name and app version fields are fixed strings here; only the OS release and the
        // device id vary.
        InstafreebieApi.api(authToken).archive(bookId,"android",versionOS,uuid,"4.0")
                .enqueue(new MvpResponseCallback<BookArchiveStatusChangeResponse>(this) {
                    @Override
                    public void onSuccess(BookArchiveStatusChangeResponse response) {
                        view().showProgress(false);
                        view().bookStatusUpdated();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        if (error != null) {
                            // This exact exception text marks a rejected token: the stored token
                            // is cleared before the view is sent to login.
                            if ("Unauthenticated.".equals(error.getException())) {
                                utils.setTokenId(null);
                                view().showProgress(false);
                                view().sessionExpired();
                                return;
                            }
                        }
                        // Any other failure ends the progress and is shown; a null message shows
                        // the network error.
                        view().showProgress(false);
                        view().showError(error == null ? null : error.getMessage());
                    }
                });
    }

    interface DialogDownloadCallback {
        void downloadBookFromDialog(ReaderInfo readerInfo, String bookTitle, String claimId);
    }
}
