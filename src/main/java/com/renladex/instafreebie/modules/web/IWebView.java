/*
 * Callbacks WebPresenter uses to drive the web screen: load a URL with an optional token, toggle
 * progress, set one of three toolbar titles, or show an error dialog.
 */
package com.renladex.instafreebie.modules.web;

import com.renladex.instafreebie.base.MvpView;

public interface IWebView extends MvpView {

    void initWebView(String url, String token);

    void showProgress(boolean state);

    void initToolbarTitleForgotPass();

    void initToolbarTitleSignUp();

    void initToolbarTitleClaim();

    void showErrorMessage(String errorMessage);
}
