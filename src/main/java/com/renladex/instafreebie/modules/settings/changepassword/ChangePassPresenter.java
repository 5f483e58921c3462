/*
 * Sends a change-password request with the stored token and turns the asynchronous answer into
 * calls on the view. The success callback counts as a success only when the body has no errors and
 * its message is exactly "ok"; anything else is shown as an error. An error callback whose
 * exception is "Unauthenticated." clears the stored token and reports an expired session;
 * otherwise the password field errors, or else the message, are added to the error list for the
 * view. Each branch hides the progress indicator before it shows its result.
 */
package com.renladex.instafreebie.modules.settings.changepassword;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.model.api.InstafreebieApi;
import com.renladex.instafreebie.model.api.MvpResponseCallback;
import com.renladex.instafreebie.model.beans.ChangePassResponse;
import com.renladex.instafreebie.model.beans.ErrorResponse;
import com.renladex.instafreebie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangePassPresenter extends MvpPresenter<ChangePassView> {

    private AppUtils utils;
    /**
     * Error messages are appended here, and this same list object is handed to the view, which
     * removes entries as it shows them.
     */
    private List<String> errors;

    private ChangePassPresenter() {
        this.errors = new ArrayList<>();
        utils = new AppUtils();
    }

    /**
     * Each call returns a new presenter with its own empty error list.
     */
    static ChangePassPresenter getInstance() {
        return new ChangePassPresenter();
    }

    /**
     * The three strings are sent as typed, with no local checks. The callbacks below run after
     * this method returns, while TokenExpiredException is declared for the caller to catch.
     */
    public void changePasswordCall(String currentPassword, String newPassword, String confirmPassword) throws TokenExpiredException {

        InstafreebieApi.api(utils.getTokenId()).changePassword("PATCH", currentPassword, newPassword, confirmPassword).enqueue(new MvpResponseCallback<ChangePassResponse>(this) {

            @Override
            public void onSuccess(ChangePassResponse response) {
                // Both conditions must hold before the message is checked; a body whose message is
                // not exactly "ok" is reported through the error path below.
                if (response != null && response.getErrors() == null) {
                    if ("ok".equals(response.getMessage())) {
                        utils.setUserId(newPassword);
                        view().showProgress(false);
                        view().showSuccessMessage();
                        return;
                    }
                }
                // Errors, or any message other than "ok", mean the password was not changed; the
                // message is shown as onError shows one.
                errors.add(response.getMessage());
                view().showProgress(false);
                view().showErrorDialogs(errors);
            }

            @Override
            public void onError(ErrorResponse response) {
                if (response != null) {
                    // A string equality check, so only this exact exception text counts as an
                    // expired session; any other value falls through to the field-error handling.
                    if ("Unauthenticated.".equals(response.getException())) {
                        utils.setTokenId(null);
                        view().showProgress(false);
                        view().sessionExpired();
                    } else {
                        if (response.getErrors() != null) {
                            // Only the password field's messages are taken from the error object,
                            // and they are added in the order the response gives them.
                            errors.addAll(response.getErrors().getPassword());
                            view().showProgress(false);
                            view().showErrorDialogs(errors);
                        } else {
                            errors.add(response.getMessage());
                            view().showProgress(false);
                            view().showErrorDialogs(errors);
                        }
                    }
                } else {
                    // With no error body there is no message to show; passing null makes the
                    // activity fall back to its network-error text.
                    view().showProgress(false);
                    view().showError(null);
                }
            }
        });
    }

}
