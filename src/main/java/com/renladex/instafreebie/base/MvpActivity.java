/*
 * Base activity that obtains its presenter in onCreate, attaches itself as the presenter's view,
 * and detaches in onDestroy, giving a presenter one attach and one detach per activity instance.
 * It also offers typed findViewById shortcuts.
 */
package com.renladex.instafreebie.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class MvpActivity<T extends MvpPresenter> extends AppCompatActivity implements MvpView {

    public T _presenter;

    @NonNull
    protected abstract T getPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPresenter runs on every onCreate; returning a presenter still attached to another
        // view makes attachView throw.
        _presenter = getPresenter();
        _presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy means the presenter has released the view before the
        // activity is torn down.
        _presenter.detachView(this);
        super.onDestroy();
    }

    /**
     * The type is unchecked; a wrong view type fails with ClassCastException where the caller
     * assigns it.
     */
    protected <V extends View> V $(@IdRes int id) {
        return findViewById(id);
    }

    protected <V extends View> V $(View view, @IdRes int id) {
        return view.findViewById(id);
    }
}
