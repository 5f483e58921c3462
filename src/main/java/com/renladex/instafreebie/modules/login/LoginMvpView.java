/*
 * Callbacks the login presenter uses to drive its screen: progress, success, errors and password
 * prefill.
 */
package com.renladex.instafreebie.modules.login;

import com.renladex.instafreebie.base.MvpView;

interface LoginMvpView extends MvpView {
    void showProgress(boolean show);
    void onLoggedIn();
    void showErrorMessage(String errorMessage);
    void setPasswordText(String code);
}
