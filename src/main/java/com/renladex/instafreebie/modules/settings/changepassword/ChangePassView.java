/*
 * Callbacks the presenter uses to drive the change-password screen: progress, error lists, single
 * messages, success and session expiry.
 */
package com.renladex.instafreebie.modules.settings.changepassword;

import com.renladex.instafreebie.base.MvpView;

import java.util.List;

interface ChangePassView extends MvpView {

    void showProgress(boolean show);

    void showErrorDialogs(List<String> errors);

    void showError(String message);

    void showErrorMessageServerProblem();

    void showSuccessMessage();

    void sessionExpired();

    void showErrorMessage(String message);
}
