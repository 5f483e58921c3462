/*
 * Adapts Retrofit callbacks to two outcomes for presenters: onSuccess with the parsed body, or
 * onError with the server's parsed ErrorResponse, or null when none could be read. Both are
 * dropped while the presenter has no attached view.
 */
package com.renladex.instafreebie.model.api;

import com.google.gson.Gson;
import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.model.beans.ErrorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class MvpResponseCallback<T> implements Callback<T> {

    private final MvpPresenter presenter;

    protected MvpResponseCallback(MvpPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!presenter.isViewAttached()) {
            return;
        }
        T responseBody = response.body();
        if (response.isSuccessful() && responseBody != null) {
            onSuccess(response.body());
        } else {
            if (response.errorBody() != null) {
                // A body that cannot be read, or is not valid JSON for ErrorResponse, is still
                // reported, as onError(null).
                try {
                    String errorStr = response.errorBody().string();
                    Gson gson = new Gson();
                    ErrorResponse errorResponse = gson.fromJson(errorStr, ErrorResponse.class);
                    onError(errorResponse);
                } catch (Exception e) {
                    onError(null);
                }
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (!presenter.isViewAttached()) {
            return;
        }
        // Transport failures carry no server message, so subclasses get null.
        onError(null);
    }

    public abstract void onSuccess(T response);

    public abstract void onError(ErrorResponse error);
}
