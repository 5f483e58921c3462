/*
 * Connects the list screen to the API and to locally stored state. It reads and writes the sort
 * order and the changed-book id through AppUtils. requestBooks builds a request from the stored
 * token, device data, sort value and page, shows progress, and enqueues the call. On success the
 * result goes to setBooks for page one and to addBooks for later pages. An unauthenticated error
 * clears the stored token and tells the view the session expired.
 */
package com.renladex.instafreebie.modules.bookslist;

import android.os.Build;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.model.api.InstafreebieApi;
import com.renladex.instafreebie.model.api.MvpResponseCallback;
import com.renladex.instafreebie.model.beans.BooksListResponse;
import com.renladex.instafreebie.model.beans.ErrorResponse;
import com.renladex.instafreebie.utils.AppUtils;

public class BooksListMvpPresenter extends MvpPresenter<BooksListMvpView> {
  private AppUtils utils;

  private BooksListMvpPresenter() {
    utils = new AppUtils();
  }

  /**
   * Returns a new presenter on every call, so no presenter state is shared between activity
   * instances.
   */
  static BooksListMvpPresenter getInstance() {
    return new BooksListMvpPresenter();
  }

  void storeCurrentSortOrder(int sortOrder) {
    utils.storeSortOrder(sortOrder);
  }

  int getStoredSortOrder() {
    return utils.getStoredSortOrder();
  }

  public String getConvertSort(int sortOrder) {
    return utils.convertSort(sortOrder);
  }

  String getBookWithChangedStatusId() {
    return utils.getBookWithChangedStatusId();
  }

  void updateBookWithChangedStatus(String bookId) {
    utils.setBookWithChangedStatusId(bookId);
  }

  /**
   * The page is sent as a string and the sort index as the value AppUtils maps it to, along with
   * the OS release and device id. Progress is shown before the call is enqueued. The activity
   * handles the declared TokenExpiredException.
   */
  void requestBooks(final int page, final String searchText, int sortOrder, Boolean archive) throws TokenExpiredException {
    String tokenId = utils.getTokenId();
    String versionOS = Build.VERSION.RELEASE;
    String uuid = utils.getUuid();
    String sortTypeValue = utils.getSortTypeValue(sortOrder);
    String currentPage = String.valueOf(page);
    view().showProgress(true);
    InstafreebieApi api = InstafreebieApi.api(tokenId);
    api.claims(archive, searchText, sortTypeValue, currentPage, "android", versionOS, uuid, "4.0").enqueue(
        new MvpResponseCallback<BooksListResponse>(this) {
          @Override
          public void onSuccess(BooksListResponse response) {
            view().showProgress(false);
            // The page passed in, not the response, decides between replacing and appending the
            // rows.
            if (page == BooksListActivity.START_PAGE) {
              view().setBooks(response.getClaims());
            } else {
              view().addBooks(response.getClaims());
            }
          }

          @Override
          public void onError(ErrorResponse error) {
            // Only an error whose exception text is exactly "Unauthenticated." is handled: the
            // stored token is cleared and progress hidden before the view sends the user to login.
            if (error != null &&
                "Unauthenticated.".equals(error.getException())) {
              utils.setTokenId(null);
              view().showProgress(false);
              view().sessionExpired();
            }
          }
        });
  }
}
