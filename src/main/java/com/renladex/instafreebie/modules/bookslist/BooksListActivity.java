/*
 * Shows the user's books as a paged, searchable and sortable list. The `desired_page` extra picks
 * the library or the archive listing, and the same choice highlights a bottom navigation item.
 * Every search, sort change, refresh or search close goes through loadBooksFromStart, which resets
 * paging and asks the presenter for page one. Scrolling near the end asks for the next page. The
 * presenter answers through showProgress, then setBooks for page one or addBooks for later pages.
 * The `books` list is the same instance the adapter reads, so each change here is followed by an
 * adapter notify call.
 */
package com.renladex.instafreebie.modules.bookslist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.model.beans.Book;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.settings.SettingsActivity;
import com.renladex.instafreebie.modules.web.WebActivity;
import com.renladex.instafreebie.utils.EndlessScrollListener;
import com.renladex.instafreebie.utils.PagesEnum;
import com.renladex.instafreebie.utils.TransparentProgressDialog;
import com.renladex.instafreebie.utils.VerticalSpaceItemDecoration;
import com.renladex.instafreebie.views.BottomNavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the sort order dialog, so a tapped sort item arrives in
 * onClick with its index.
 */
public class BooksListActivity extends MvpActivity<BooksListMvpPresenter> implements BooksListMvpView,
    DialogInterface.OnClickListener {
  /**
   * Index into sortItems that a keyboard search resets to; the restore path in onCreate also
   * compares against it to decide whether to reload.
   */
  private static final int SORT_DEFAULT_POS = 2;
  /**
   * Package-visible because the presenter compares the requested page to it to choose between
   * setBooks and addBooks; showProgress also uses it to pick the full-screen dialog over the
   * footer text.
   */
  static final int START_PAGE = 1;
  private int currentPage = START_PAGE;
  /**
   * Armed by the first back press and cleared again by a delayed task, so only a second press
   * within that window exits.
   */
  private boolean isExiting = false;
  private BooksListAdapter booksAdapter;
  private EndlessScrollListener endlessScrollListener;
  /**
   * Passed by reference to the adapter, so these are exactly the rows shown; it must only change
   * on the main thread, followed by a notify call.
   */
  private ArrayList<Book> books = new ArrayList<>();
  private EditText searchEditText;
  private TextView loadMoreTextView;
  private View sortOrderSelectionView;
  private ImageView enableSearchButton;
  private ImageView disableSearchButton;
  private TextView noBooksTextView;
  private Button claimBookBtn;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Set when a later page comes back empty; while true, scrolling to the end only shows a toast,
   * until loadBooksFromStart clears it.
   */
  private boolean booksFinished = false;
  private String[] sortItems;
  private int selectedSortOrder = SORT_DEFAULT_POS;
  private BottomNavigationItem bookListPage;
  private BottomNavigationItem archivePage;
  private BottomNavigationItem settingsPage;
  private ImageView logoImageView;
  /**
   * Decides whether requests ask for archived books, and which navigation item is selected; it is
   * handed to the adapter and then on to the details screen.
   */
  private PagesEnum source;
  private ImageView searchButton;
  private View emptyView;
  private Dialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_books_list);
    // The dialog lists these labels, and the chosen position is what is stored and sent to the
    // presenter as the sort order.
    sortItems = getResources().getStringArray(R.array.book_search_array);
    source = PagesEnum.LIBRARY;
    // The page comes from the intent extras when an intent exists; saved state is read only when
    // getIntent() is null; a missing or null value falls back to LIBRARY.
    if (getIntent() != null) {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        source = (PagesEnum) extras.getSerializable("desired_page");
        if (source == null) {
          source = PagesEnum.LIBRARY;
        }
      }
    } else if (savedInstanceState != null) {
      source = (PagesEnum) savedInstanceState.getSerializable("desired_page");
      if (source == null) {
        source = PagesEnum.LIBRARY;
      }
    }
    booksAdapter = new BooksListAdapter(books, this, source);
    RecyclerView recyclerView = $(R.id.recycler_book_listing);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(booksAdapter);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
    // Each load-more moves currentPage up by one before loadBooks reads it, so the request and
    // showProgress both see the new page number, for example page 2 after the first scroll to the
    // end.
    endlessScrollListener = new EndlessScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        if (!booksFinished) {
          currentPage++;
          loadBooks();
        } else {
          Toast.makeText(BooksListActivity.this, "Reached end", Toast.LENGTH_SHORT).show();
        }
      }
    };
    recyclerView.addOnScrollListener(endlessScrollListener);
    loadMoreTextView = $(R.id.loadMore);
    loadMoreTextView.setVisibility(View.GONE);
    searchEditText = $(R.id.search_edit);
    // Returning true consumes the keyboard search action; the sort order goes back to the default
    // here but is not stored, so the stored order returns on the next onCreate.
    searchEditText.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        selectedSortOrder = SORT_DEFAULT_POS;
        loadBooksFromStart();
        return true;
      }
      return false;
    });
    sortOrderSelectionView = $(R.id.spinner_layout);
    sortOrderSelectionView.setOnClickListener(v -> showSortOrderSelectionDialog());
    //region Refresh control
    refreshLayout = $(R.id.swipeRefreshLayout);
    refreshLayout.setOnRefreshListener(this::loadBooksFromStart);
    //endregion

    noBooksTextView = $(R.id.no_book_text);
    emptyView = $(R.id.empty_view);
    claimBookBtn = $(R.id.claimBookBtn);

    logoImageView = $(R.id.title_view);
    enableSearchButton = $(R.id.toggle_search_view);
    disableSearchButton = $(R.id.hide_search_view);
    searchButton = $(R.id.search_button);
    enableSearchButton.setOnClickListener(view -> showSearch(true));
    disableSearchButton.setOnClickListener(view -> showSearch(false));
    searchButton.setOnClickListener(view -> loadBooksFromStart());

    //region Bottom navigation bar
    bookListPage = $(R.id.bottom_navigation_item_library);
    archivePage = $(R.id.bottom_navigation_item_archive);
    settingsPage = $(R.id.bottom_navigation_item_settings);
    //endregion

    selectedSortOrder = _presenter.getStoredSortOrder();
    // Runs after the stored sort order has replaced the default, so the first request below
    // already uses it.
    setupBottomNavigationBar(source);
    // Both keys are written by onSaveInstanceState; the search text is put back before showSearch
    // runs, and showSearch(false) itself clears the text and reloads, so the explicit reload here
    // adds a request only in search mode or with a non-default sort.
    if (savedInstanceState != null && savedInstanceState.containsKey("showSearch")
        && savedInstanceState.containsKey("searchText")) {
      searchEditText.setText(savedInstanceState.getString("searchText", ""));
      boolean showSearch = savedInstanceState.getBoolean("showSearch", false);
      showSearch(showSearch);
      if (showSearch || selectedSortOrder != SORT_DEFAULT_POS) {
        loadBooksFromStart();
      }
    } else {
      // Fresh start without saved search state: load page one.
      loadBooksFromStart();
    }

    claimBookBtn.setOnClickListener(view -> openClaimBookWebViewActivity());
  }

  /**
   * Listeners go only on the other pages' items, so tapping the current page's item does nothing.
   */
  private void setupBottomNavigationBar(@NonNull PagesEnum source) {
    bookListPage.setSelected(this, PagesEnum.LIBRARY == source);
    archivePage.setSelected(this, PagesEnum.ARCHIVE == source);
    settingsPage.setSelected(this, PagesEnum.SETTINGS == source);

    if (PagesEnum.LIBRARY != source) {
      bookListPage.setOnClickListener(view -> goToBookListPage());
    }

    if (PagesEnum.ARCHIVE != source) {
      archivePage.setOnClickListener(view -> goToArchivePage());
    }

    if (PagesEnum.SETTINGS != source) {
      settingsPage.setOnClickListener(view -> goToSettingsPage());
    }
  }

  /**
   * When coming back from another screen, the presenter may report the id of a book whose status
   * changed; the first row with that id, compared without case, is removed. The stored id is then
   * set to "" so it is not applied a second time.
   */
  @Override
  protected void onResume() {
    super.onResume();
    String bookId = _presenter.getBookWithChangedStatusId();
    if (bookId != null && bookId.length() > 0 && books != null && books.size() > 0) {
      for (int i = 0; i < books.size(); i++) {
        if (bookId.equalsIgnoreCase(books.get(i).getBookId())) {
          books.remove(i);
          booksAdapter.notifyItemRemoved(i);
          break;
        }
      }
    }
    _presenter.updateBookWithChangedStatus("");
  }

  @Override
  protected void onDestroy() {
    // Dismissed before the activity goes away so the dialog's window does not outlive it.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int pos) {
    selectedSortOrder = pos;
    _presenter.storeCurrentSortOrder(pos);
    loadBooksFromStart();
  }

  private void showSortOrderSelectionDialog() {
    // The adapter is given the current selection to mark it, and item taps are routed to this
    // activity's onClick.
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FilterDialog);
    builder.setCancelable(true);
    builder.setAdapter(new SortBySpinnerAdapter(
        this, sortItems, selectedSortOrder), this);
    AlertDialog alert = builder.create();
    // The window attributes are copied before show() and applied after it, placing the dialog at
    // the bottom at full width; if the window or the window manager is null, the dialog keeps its
    // default layout and dimming.
    WindowManager.LayoutParams layoutParams = null;
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (alert.getWindow() != null && windowManager != null) {
      WindowManager.LayoutParams currentLayoutParams = alert.getWindow().getAttributes();
      layoutParams = new WindowManager.LayoutParams();
      layoutParams.copyFrom(currentLayoutParams);
      layoutParams.gravity = Gravity.BOTTOM;
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    alert.show();
    if (layoutParams != null) {
      alert.getWindow().setAttributes(layoutParams);
      //this is to enable dimming behind the dialog
      alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      //this is to dim background
      alert.getWindow().setDimAmount(0.66f);
    }
  }

  private void goToBookListPage() {
    // Restarts this activity as a new task in place of the current one, passing LIBRARY as the
    // desired page that onCreate reads from the extras, plus the current search state.
    Intent intent = new Intent(this, BooksListActivity.class);
    // Clear all activities from the task stack so that there's no issue with back flow.
    //Also, switch pages without a transition animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    Bundle extras = new Bundle();
    extras.putBoolean("showSearch", searchEditText.getVisibility() == View.VISIBLE);
    extras.putSerializable("searchText", searchEditText.getText().toString());
    extras.putSerializable("desired_page", PagesEnum.LIBRARY);
    intent.putExtras(extras);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  /**
   * Same restart as goToBookListPage, but with ARCHIVE, so the new instance requests archived
   * books.
   */
  private void goToArchivePage() {
    Intent intent = new Intent(this, BooksListActivity.class);
    // Clear all activities from the task stack so that there's no issue with back flow.
    //Also, switch pages without a transition animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    Bundle extras = new Bundle();
    extras.putBoolean("showSearch", searchEditText.getVisibility() == View.VISIBLE);
    extras.putSerializable("searchText", searchEditText.getText().toString());
    extras.putSerializable("desired_page", PagesEnum.ARCHIVE);
    intent.putExtras(extras);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  /**
   * Opens the settings screen as a new task in place of this one; no search state is passed.
   */
  private void goToSettingsPage() {
    Intent intent = new Intent(this, SettingsActivity.class);
    // Clear all activities from the task stack so that there's no issue with back flow.
    //Also, switch pages without a transition animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  @NonNull
  @Override
  protected BooksListMvpPresenter getPresenter() {
    // Each call builds a fresh presenter; the stored state it reads lives behind AppUtils, not in
    // the presenter.
    return BooksListMvpPresenter.getInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("showSearch", searchEditText.getVisibility() == View.VISIBLE);
    outState.putSerializable("searchText", searchEditText.getText().toString());
    outState.putSerializable("desired_page", source);
  }

  /**
   * Search mode swaps the logo, search toggle and sort selector for the text field, search button
   * and close button. Opening it focuses the field and asks for the keyboard. Closing it clears
   * the text and reloads, so the unfiltered list comes back.
   */
  private void showSearch(boolean showSearch) {
    enableSearchButton.setVisibility(showSearch ? View.GONE : View.VISIBLE);
    sortOrderSelectionView.setVisibility(showSearch ? View.GONE : View.VISIBLE);
    logoImageView.setVisibility(showSearch ? View.GONE : View.VISIBLE);
    disableSearchButton.setVisibility(showSearch ? View.VISIBLE : View.GONE);
    searchEditText.setVisibility(showSearch ? View.VISIBLE : View.GONE);
    searchButton.setVisibility(showSearch ? View.VISIBLE : View.GONE);
    if (showSearch) {
      searchEditText.requestFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
      }
    } else {
      searchEditText.setText("");
      loadBooksFromStart();
    }
  }

  /**
   * Paging state is reset here, including the scroll listener's state, before the request, so that
   * the request uses page one and showProgress picks the full-screen dialog.
   */
  private void loadBooksFromStart() {
    currentPage = START_PAGE;
    booksFinished = false;
    endlessScrollListener.resetState();
    loadBooks();
  }

  /**
   * Before each request the list area is shown and the empty-state views are hidden; with the
   * claim button hidden, the search icon is enabled.
   */
  private void loadBooks() {
    emptyView.setVisibility(View.VISIBLE);
    noBooksTextView.setVisibility(View.GONE);
    claimBookBtn.setVisibility(View.GONE);
    setSearchIconEnable(claimBookBtn.getVisibility() == View.GONE);
    // Left null for library and settings sources and set to true only for the archive, so the
    // request never sends false.
    Boolean archive = null;
    try {
      if (PagesEnum.ARCHIVE.equals(source)) {
        archive = true;
      }
      _presenter.requestBooks(currentPage, searchEditText.getText().toString(), selectedSortOrder, archive);
    } catch (TokenExpiredException exception) {
      Crashlytics.logException(exception);
      Intent intent = new Intent(this, LoginActivity.class);
      intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void showError(String error) {
    // A null message falls back to the generic network error text.
    Toast.makeText(this,
        error != null ? error : getString(R.string.error_network),
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showProgress(boolean show) {
    // The pull-to-refresh spinner is always stopped. Page one shows a blocking dialog, created
    // once and reused, while later pages only show the footer text. Hiding clears both.
    refreshLayout.setRefreshing(false);
    if (show) {
      if (currentPage == START_PAGE) {
        if (progressDialog == null) {
          progressDialog = new TransparentProgressDialog(this);
        }
        progressDialog.show();
      } else {
        loadMoreTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      loadMoreTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public void setBooks(List<Book> books) {
    this.books.clear();
    this.books.addAll(books);
    booksAdapter.notifyDataSetChanged();
    if (!searchEditText.getText().toString().isEmpty() && this.books.isEmpty()) {
      noBooksTextView.setText(R.string.no_books_found);
      noBooksTextView.setVisibility(View.VISIBLE);
      claimBookBtn.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(this.books.isEmpty() ? View.GONE : View.VISIBLE);
      noBooksTextView.setVisibility(this.books.isEmpty() ? View.VISIBLE : View.GONE);
      claimBookBtn.setVisibility(this.books.isEmpty() ? View.VISIBLE : View.GONE);
    }
    setSearchIconEnable(claimBookBtn.getVisibility() == View.GONE);
  }

  @Override
  public void addBooks(List<Book> books) {
    int insertedCount, prevLength, newLen;
    if (books.size() == 0) {
      booksFinished = true;
    } else {
      prevLength = this.books.size();
      for (Book book : books) {
        if (!this.books.contains(book)) {
          this.books.add(book);
        }
      }
      newLen = this.books.size();
      insertedCount = newLen - prevLength;
      booksAdapter.notifyItemRangeInserted(prevLength, insertedCount);
      booksFinished = false;
    }
    // With search text and an empty list, the list is hidden and the message and claim button
    // appear; in every other case the list shows and both are hidden.
    emptyView.setVisibility(!searchEditText.getText().toString().isEmpty() &&
        this.books.isEmpty() ? View.GONE : View.VISIBLE);
    noBooksTextView.setVisibility(!searchEditText.getText().toString().isEmpty() &&
        this.books.isEmpty() ? View.VISIBLE : View.GONE);
    claimBookBtn.setVisibility(!searchEditText.getText().toString().isEmpty() &&
        this.books.isEmpty() ? View.VISIBLE : View.GONE);
    setSearchIconEnable(claimBookBtn.getVisibility() == View.GONE);
  }

  @Override
  public void sessionExpired() {
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    if (isExiting)
      finish();
    else {
      Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
      isExiting = true;
      Handler handler = new Handler();
      handler.postDelayed(() -> isExiting = false, 3000);
    }
  }

  /**
   * Method which sets the enabled/disable state for search button
   *
   * @param isEnable enable state - true to enable else false for disable
   */
  private void setSearchIconEnable(boolean isEnable) {
    // When enabled the icon is tinted white, otherwise it takes the deselected navigation colour,
    // and the clickable state follows the same flag.
    int colorResource = isEnable ? R.color.white : R.color.bottom_navigation_text_deselected;
    int color = getResources().getColor(colorResource);
    enableSearchButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    enableSearchButton.setClickable(isEnable);
  }

  private void openClaimBookWebViewActivity() {
    // Opens the web screen with the integer extra it reads under this key.
    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("WebView action", 2);
    startActivity(intent);
  }
}
