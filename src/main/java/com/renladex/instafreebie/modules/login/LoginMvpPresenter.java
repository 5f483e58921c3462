/*
 * Handles login for the view. authorization calls the authorization endpoint with the email and
 * password; on success it stores the password, token and email through AppUtils and tells the view
 * it has logged in, and otherwise it shows an error. checkAppId prefills the password field with a
 * stored app id, and setUUID creates a random UUID only when none is stored.
 */
package com.renladex.instafreebie.modules.login;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.api.InstafreebieApi;
import com.renladex.instafreebie.model.api.MvpResponseCallback;
import com.renladex.instafreebie.model.beans.AuthResponse;
import com.renladex.instafreebie.model.beans.ErrorResponse;
import com.renladex.instafreebie.utils.AppUtils;

import java.util.UUID;

class LoginMvpPresenter extends MvpPresenter<LoginMvpView> {

    private AppUtils utils;

    private LoginMvpPresenter() {
        utils = new AppUtils();
    }

    /**
     * Each call builds a new presenter with its own AppUtils; nothing is shared between calls.
     */
    public static LoginMvpPresenter getInstance(){
        return new LoginMvpPresenter();
    }



    public void authorization(String email, final String code) {
        // Progress is shown before the request, and each callback branch hides it before
        // reporting.
        view().showProgress(true);
        InstafreebieApi.api(null).authorization("password","YOUR_CLIENT_ID","YOUR_CLIENT_SECRET", email,code)
                .enqueue(new MvpResponseCallback<AuthResponse>(this) {
                    @Override
                    public void onSuccess(AuthResponse response) {
                        // A successful HTTP response can still carry an error. An empty error
                        // string counts as success, and otherwise the error and message are
                        // joined, e.g. "error. message".
                        if (response.getError().isEmpty()){
                            String accessToken = response.getAccessToken();
                            // The password the user entered is stored as the user id.
                            utils.setUserId(code);
                            utils.setTokenId(accessToken);
                            utils.setEmail(email);
                            view().showProgress(false);
                            view().onLoggedIn();
                        } else {
                            view().showProgress(false);

                            view().showErrorMessage(response.getError()+". "+response.getMessage());
                        }
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        view().showProgress(false);
                        // When the error response or its message is null, the view shows the
                        // network error.
                        if (errorResponse != null && errorResponse.getMessage() != null) {
                            String message = errorResponse.getMessage();
                            // Server messages that begin with "Unconfirmed" are replaced with a
                            // plainer request to confirm the email.
                            if (message.startsWith("Unconfirmed")) {
                                message = "Please confirm your email address before logging in.";
                            }
                            view().showErrorMessage(message);
                        } else {
                            view().showErrorMessage(null);
                        }
                    }
                });
    }

    void checkAppId() {
        String appId = utils.getAppId();
        if (appId != null) {
            view().setPasswordText(appId);
        }
    }


    public void setUUID() {
        // A UUID is generated only when the stored one is empty, so an existing id is kept across
        // launches.
        if (utils.getUuid().isEmpty()) {
            UUID uuid = UUID.randomUUID();
            utils.setUuid(uuid.toString());
        }
    }

}
