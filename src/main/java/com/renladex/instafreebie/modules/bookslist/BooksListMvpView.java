/*
 * Contract the presenter uses to drive the list screen: progress, errors, replacing or appending
 * rows, and session expiry.
 */
package com.renladex.instafreebie.modules.bookslist;

import com.renladex.instafreebie.base.MvpView;
import com.renladex.instafreebie.model.beans.Book;

import java.util.List;

public interface BooksListMvpView extends MvpView {
  void showError(String error);

  void showProgress(boolean show);

  void setBooks(List<Book> books);

  void addBooks(List<Book> books);

  void sessionExpired();
}
