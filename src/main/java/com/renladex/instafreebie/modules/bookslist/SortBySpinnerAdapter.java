/*
 * Feeds a spinner with sort labels, drawing the row at the checked position in the checked colour
 * with its mark visible, and every other row in the unchecked colour with the mark hidden. The
 * colours are read once in the constructor, and getView recycles rows through a holder kept in
 * each view's tag.
 */
package com.renladex.instafreebie.modules.bookslist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renladex.instafreebie.R;

public class SortBySpinnerAdapter extends BaseAdapter {

    private String[] sortItems;
    private Context context;

    private int checkedItemPosition;
    private int checkedTextColor;
    private int uncheckedTextColor;

    SortBySpinnerAdapter(Context context, String[] sortItems, int checkedItemPosition) {
        this.sortItems = sortItems;
        this.context = context;
        this.checkedItemPosition = checkedItemPosition;

        // With a null context both colours stay 0, which getView reads as "no colours loaded".
        if (context != null) {
            checkedTextColor = context.getResources().getColor(R.color.black);
            uncheckedTextColor = context.getResources().getColor(R.color.grey);
        }
    }

    @Override
    public int getCount() {
        return sortItems.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder spinnerViewHolder;
        // A new row is inflated once and its holder is stored in the tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_sort_spinner, null);
            spinnerViewHolder = new SpinnerViewHolder(convertView);
            convertView.setTag(spinnerViewHolder);
        }
        else {
            spinnerViewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        final boolean itemIsChecked = checkedItemPosition == position;

        // Zero means the colours were never read, so the text keeps the colour set by the layout.
        if (checkedTextColor != 0 && uncheckedTextColor != 0) {
            spinnerViewHolder.sortTextView.setTextColor(itemIsChecked ? checkedTextColor : uncheckedTextColor);
        }

        // INVISIBLE keeps the mark's layout space, so labels line up whether or not a row is
        // checked.
        spinnerViewHolder.itemCheckedMarkView.setVisibility(itemIsChecked ? View.VISIBLE : View.INVISIBLE);
        spinnerViewHolder.sortTextView.setText(sortItems[position]);

        return convertView;
    }

    private class SpinnerViewHolder {

        TextView sortTextView;
        View itemCheckedMarkView;

        SpinnerViewHolder(View itemView) {
            sortTextView = itemView.findViewById(R.id.item_text);
            itemCheckedMarkView = itemView.findViewById(R.id.item_checked_mark);
        }

    }

}
