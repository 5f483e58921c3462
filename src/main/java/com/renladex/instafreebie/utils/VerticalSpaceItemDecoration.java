/*
 * Puts vertical gaps between RecyclerView rows, converting 8 dp into pixels for the device's
 * density.
 */
package com.renladex.instafreebie.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of SPACE_DP below every list item but the last.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACE_DP = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last position gets no offset, so no space follows the final row.
        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            // At density 2.0, 8 dp is 16 px; the cast truncates, so at 1.33 it gives 10.
            outRect.bottom = (int) (SPACE_DP * view.getResources().getDisplayMetrics().density);
        }
    }
}
