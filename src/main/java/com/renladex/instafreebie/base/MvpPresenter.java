/*
 * Holds at most one attached view, checked by identity. A view can be attached only when none is,
 * and detached only by passing that same instance. view() gives subclasses the attached view or
 * throws if there is none.
 */
package com.renladex.instafreebie.base;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MvpPresenter<V extends MvpView> {

    /**
     * volatile so an attach or detach on one thread is visible to reads on another.
     */
    @Nullable
    private volatile V mvpView;

    @CallSuper
    public void attachView(V mvpView) {
        if (this.mvpView != null) throw new MvpViewNotDetachedException();
        this.mvpView = mvpView;
    }

    @CallSuper
    public void detachView(MvpView view) {
        // Compares references, not equals. Passing null while nothing is attached passes this
        // check and leaves the state unchanged.
        if (mvpView != view) throw new UnexpectedMvpViewException(mvpView);
        mvpView = null;
    }

    public boolean isViewAttached() {
        return mvpView != null;
    }

    public void checkViewAttached() {
        if (!isViewAttached()) throw new MvpViewNotAttachedException();
    }

    @NonNull
    protected V view() {
        checkViewAttached();
        return mvpView;
    }

    public static class MvpViewNotAttachedException extends IllegalStateException {

        public MvpViewNotAttachedException() {
            super("Please attach MvpView first");
        }
    }

    public static class MvpViewNotDetachedException extends IllegalStateException {

        public MvpViewNotDetachedException() {
            super("Please detach MvpView before attaching new");
        }
    }

    public static class UnexpectedMvpViewException extends IllegalStateException {

        public UnexpectedMvpViewException(MvpView view) {
            super("Unexpected view to detach. Expected " + view);
        }
    }
}
