/*
 * Downloads the terms document asynchronously through the Retrofit API and turns its HTML into a
 * Spanned for the view. Every outcome turns progress off before reporting. Success delivers the
 * text, a null body reports an empty result, a read error reports a parse failure, and a transport
 * failure reports a bad response.
 */
package com.renladex.instafreebie.modules.termsandconditions;

import android.text.Html;
import android.text.Spanned;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.api.InstafreebieApi;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsPresenter extends MvpPresenter<TermsView> {

    /**
     * Written in the callback with the latest response body; it is read only within that same
     * callback.
     */
    private ResponseBody responseBody;

    public static TermsPresenter getInstance() {
        return new TermsPresenter();
    }

    public void getTerms() {
        // Progress is turned on before the request is queued and turned off on every callback path
        // below.
        view().showProgress(true);
        InstafreebieApi.api(null)
                .terms()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit returns a null body for non-2xx responses, so server errors
                        // also take the empty-result branch.
                        responseBody = response.body();
                        if (responseBody != null) {
                            Spanned result;
                            try {
                                // string() reads the whole body into memory and can throw
                                // IOException, which is the case reported as a parse failure.
                                result = Html.fromHtml(responseBody.string());
                                view().showProgress(false);
                                view().showResult(result);
                            } catch (IOException e) {
                                view().showProgress(false);
                                view().errorCantParseHtmlResponse();
                            }
                        } else {
                            view().showProgress(false);
                            view().showErrorEmptyResult();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Reached on transport errors such as no connection or a timeout, not on
                        // HTTP error codes.
                        view().showProgress(false);
                        view().showErrorServerBadResponse();
                    }
                });
    }
}
