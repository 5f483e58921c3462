/*
 * Bottom-bar tab that inflates an icon and a title and styles both for a selected or deselected
 * state. Every constructor goes through init, which reads optional XML attributes for title, icon,
 * initial state and the two text sizes, inflates the child views and applies the starting state
 * through setSelected. setSelected recolours the text and the icon and switches between the two
 * stored sp sizes, so it relies on init having found both child views.
 */
package com.renladex.instafreebie.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renladex.instafreebie.R;

public class BottomNavigationItem extends RelativeLayout {
    private TextView tvTitle;
    private ImageView imIcon;
    /**
     * In sp; these defaults stand when no attribute overrides them.
     */
    private float textSizeSelected = 14f;
    private float textSizeDeselected = 12f;

    public BottomNavigationItem(Context context) {
        super(context);
        init(context, null);
    }

    public BottomNavigationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomNavigationItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With a null context nothing is inflated and both child views stay null, so a later
        // setSelected would throw NullPointerException.
        if (context != null) {
            boolean selectedAttribute = false;
            String titleAttribute = "";
            int iconAttribute = R.drawable.ic_bottom_navigation_archive;
            if (attrs != null) {
                TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BottomNavigationItem);
                selectedAttribute = styledAttributes.getBoolean(R.styleable.BottomNavigationItem_selected, false);
                // getString returns null when the title attribute is absent, replacing the empty
                // default.
                titleAttribute = styledAttributes.getString(R.styleable.BottomNavigationItem_titleItem);
                iconAttribute = styledAttributes.getResourceId(R.styleable.BottomNavigationItem_iconItem, R.drawable.ic_bottom_navigation_archive);
                // getDimension gives pixels; dividing by the scaled density gives back the sp that
                // setSelected applies.
                float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
                // E.g. 21 px at scaledDensity 1.5 gives back 14 sp; without the attribute the
                // default 14 times the density divides back to exactly 14.
                textSizeSelected = styledAttributes.getDimension(R.styleable.BottomNavigationItem_sp_textSizeSelected, 14f * scaledDensity) / scaledDensity;
                textSizeDeselected = styledAttributes.getDimension(R.styleable.BottomNavigationItem_sp_textSizeDeselected, 12f * scaledDensity) / scaledDensity;
                // Returns the TypedArray for reuse, so it has to follow the last read from it.
                styledAttributes.recycle();
            }

            // With attachToRoot true the layout is added under this view and this view itself is
            // returned, so the lookups below search its new children.
            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_bottom_bar_navigation, this, true);
            imIcon = itemView.findViewById(R.id.bottom_navigation_icon);
            tvTitle = itemView.findViewById(R.id.bottom_navigation_text);

            tvTitle.setText(titleAttribute);
            imIcon.setImageResource(iconAttribute);
            setSelected(context, selectedAttribute);
        }
    }

    /**
     * Overloads View.setSelected(boolean) rather than overriding it, so the view's own selected
     * flag is left unchanged; SRC_IN keeps the icon's shape but paints it entirely in the title's
     * colour.
     */
    public void setSelected(Context c, boolean selected) {
        int colorSelected = selected ? R.color.white : R.color.bottom_navigation_text_deselected;
        int selectColor = c.getResources().getColor(colorSelected);
        tvTitle.setTextColor(selectColor);

        float textSize = selected ? textSizeSelected : textSizeDeselected;
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        imIcon.setColorFilter(selectColor, PorterDuff.Mode.SRC_IN);
    }
}
