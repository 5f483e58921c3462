/*
 * Turns the shared Book list into rows showing title, author and cover, with Picasso loading the
 * cover. Tapping a row opens the details screen with that book's fields and the page the list came
 * from. The adapter never changes the list, and its item count reads the list's current size, so
 * the activity's edits plus notify calls drive what is displayed.
 */
package com.renladex.instafreebie.modules.bookslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.model.beans.Book;
import com.renladex.instafreebie.modules.bookdetails.BookDetailsActivity;
import com.renladex.instafreebie.utils.PagesEnum;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BooksListAdapter extends RecyclerView.Adapter<BooksListAdapter.BookViewHolder> {

  /**
   * The same ArrayList the activity fills and empties.
   */
  private ArrayList<Book> dataSet;
  private Context context;
  /**
   * Passed on to the details screen as its source page.
   */
  private PagesEnum source;

  BooksListAdapter(ArrayList<Book> data, Context context, PagesEnum source) {
    this.dataSet = data;
    this.context = context;
    this.source = source;
  }

  @Override
  public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_book, parent, false);
    return new BookViewHolder(view);
  }

  @Override
  public void onBindViewHolder(BookViewHolder holder, int position) {
    // Rows are read through getAdapterPosition rather than the position argument; title and author
    // get two leading spaces.
    holder.titleTextView.setText(String.format("  %s", dataSet.get(holder.getAdapterPosition()).getTitle()));
    holder.authorTextView.setText(String.format("  %s", dataSet.get(holder.getAdapterPosition()).getAuthor()));
    try {
      // String.valueOf turns a null URL into the text "null", so only an empty string takes the
      // placeholder branch.
      String imageUrl = String.valueOf(dataSet.get(holder.getAdapterPosition()).getImageUrl());
      if (imageUrl.isEmpty()) {
        holder.bookImageView.setImageResource(R.drawable.ic_no_cover_small);
      } else {
        // The load is asynchronous; on failure the same no-cover drawable is shown.
        Picasso.with(context)
            .load(imageUrl)
            .error(R.drawable.ic_no_cover_small)
            .into(holder.bookImageView);
      }
    } catch (Exception exception) {
      // Any error while setting the cover is printed and swallowed, so the row keeps its text.
      exception.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    return dataSet.size();
  }

  /**
   * Looks up the row's views once and serves as the row's own click listener.
   */
  class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView titleTextView;
    TextView authorTextView;
    ImageView bookImageView;

    BookViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      titleTextView = itemView.findViewById(R.id.txt_book_title);
      authorTextView = itemView.findViewById(R.id.txt_author);
      bookImageView = itemView.findViewById(R.id.img_book);
    }

    @Override
    public void onClick(View v) {
      Bundle bundle = new Bundle();
      bundle.putString("title", dataSet.get(getAdapterPosition()).getTitle());
      bundle.putString("author", dataSet.get(getAdapterPosition()).getAuthor());
      bundle.putString("cover_image", dataSet.get(getAdapterPosition()).getImageUrl());
      bundle.putString("book_id", dataSet.get(getAdapterPosition()).getBookId());
      bundle.putInt("claim_id", dataSet.get(getAdapterPosition()).getClaimId());
      bundle.putSerializable("source_page", source);
      context.startActivity(new Intent(context, BookDetailsActivity.class).putExtras(bundle));
    }
  }

}
