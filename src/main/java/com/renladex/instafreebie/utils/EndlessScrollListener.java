package com.renladex.instafreebie.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled down to within VISIBLE_THRESHOLD items of its end, once
 * for each length of the list: no further call comes until it has grown, or resetState re-arms it.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;
    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (dy > 0 && totalItemCount > previousTotalItemCount
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            previousTotalItemCount = totalItemCount;
            onLoadMore(++currentPage, totalItemCount, view);
        }
    }

    public void resetState() {
        currentPage = 1;
        previousTotalItemCount = 0;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
