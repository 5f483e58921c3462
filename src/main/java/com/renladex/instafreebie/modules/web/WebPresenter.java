/*
 * Maps an action code to a page: 0 is password reset, 1 is registration, 2 is a session-start page
 * that redirects to popular books and sends the stored token. It sets the matching toolbar title
 * and then asks the view to load the URL. Any other code shows an error and turns progress off.
 */
package com.renladex.instafreebie.modules.web;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.utils.AppUtils;

public class WebPresenter extends MvpPresenter<IWebView> {

    private String mUrl;
    /**
     * Source of the stored token for action 2.
     */
    private AppUtils utils = new AppUtils();

    private WebPresenter() {
    }

    /**
     * Returns a new presenter on each call; the private constructor forces creation through here.
     */
    static WebPresenter getInstance() {
        return new WebPresenter();
    }

    public void loadPage(int action) throws TokenExpiredException {
        // Progress is shown for every action. For a valid URL it is hidden when WebClient reports
        // a finished page; for an unknown action it is hidden in the default branch.
        view().showProgress(true);

        switch (action) {

            case 0:
                mUrl = "https://auth.bookportal.example/password/reset?app=true";
                view().initToolbarTitleForgotPass();
                view().initWebView(mUrl, null);
                break;
            case 1:
                mUrl = "https://auth.bookportal.example/register?app=true";
                view().initToolbarTitleSignUp();
                view().initWebView(mUrl, null);
                break;
            case 2:
                mUrl = "https://auth.bookportal.example/web-session/start?redirect=https://www.bookportal.example/discover/popular";
                view().initToolbarTitleClaim();
                // getTokenId may throw TokenExpiredException to the caller, after progress is
                // shown and the title set; the activity handles it by opening login.
                view().initWebView(mUrl, utils.getTokenId());
                break;
            default:
                // The error dialog is shown first, then progress is hidden, so only the dialog
                // remains.
                view().showErrorMessage("Something went wrong. Please try again later.");
                view().showProgress(false);
                break;
        }
    }
}
