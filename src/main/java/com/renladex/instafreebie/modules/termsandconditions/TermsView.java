/*
 * Callbacks TermsPresenter uses to drive the terms screen: progress on and off, the parsed terms,
 * three error cases and a message dialog.
 */
package com.renladex.instafreebie.modules.termsandconditions;

import android.text.Spanned;

import com.renladex.instafreebie.base.MvpView;

public interface TermsView extends MvpView {

    void showResult(Spanned result);

    void showProgress(boolean state);

    void showErrorEmptyResult();

    void errorCantParseHtmlResponse();

    void showErrorServerBadResponse();

    void showErrorMessage(String errorMessage);
}
