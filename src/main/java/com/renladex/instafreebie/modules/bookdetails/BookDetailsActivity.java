/*
 * Shows one book's cover, title and author, and lets the user archive or unarchive it, read it, or
 * leave for other pages. Details arrive as intent extras; with none, the screen closes at once.
 * The archive checkbox triggers the presenter's archive request, whose reply comes back as
 * bookStatusUpdated or showError. The read button checks two runtime permissions before opening a
 * reader picker whose choice flows back through the presenter to BookDownloader. Progress is shown
 * both through showProgress and through a broadcast receiver, and an expired session at any step
 * leads to the login screen.
 */
package com.renladex.instafreebie.modules.bookdetails;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.model.BookDownloader;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.settings.SettingsActivity;
import com.renladex.instafreebie.utils.PagesEnum;
import com.renladex.instafreebie.utils.TransparentProgressDialog;
import com.renladex.instafreebie.views.BottomNavigationItem;
import com.squareup.picasso.Picasso;

public class BookDetailsActivity extends MvpActivity<BookDetailsMvpPresenter> implements BookDetailsMvpView, BookDetailsMvpPresenter.DialogDownloadCallback {

    private BookDownloader bookDownloader;

    /**
     * Ties the permission request in requestPermissions to its answer in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 23442;
    /**
     * The page the user came from; it stays null when the extra is missing, which leaves the
     * bottom bar unselected and routes back to the library.
     */
    private PagesEnum source = null;
    private String bookId;
    /**
     * Bundle.getInt yields 0 when the claim_id extra is absent.
     */
    private int claimId;
    private String bookTitle;
    private BottomNavigationItem bookListPage;
    private BottomNavigationItem archivePage;
    private BottomNavigationItem settingsPage;
    private AppCompatCheckBox cbMenuArchive;
    /**
     * Action of the broadcasts that show or hide the progress dialog while this screen is started.
     */
    public static final String PROGRESS_BROADCAST = "com.renladex.instafreebie.modules.bookdetails.PROGRESS_BROADCAST";
    private BroadcastReceiver showProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing show extra counts as false and hides the dialog; the dialog is created
            // once and reused, as in showProgress.
            if (intent.getBooleanExtra("show", false)) {
                if (progressDialog == null) {
                    progressDialog = new TransparentProgressDialog(BookDetailsActivity.this);
                }
                progressDialog.show();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    private TransparentProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so broadcasts sent while the screen is
        // stopped never reach it; onStop must unregister to keep the pair balanced.
        registerReceiver(showProgressReceiver, new IntentFilter(PROGRESS_BROADCAST));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(showProgressReceiver);
    }

    @Override
    protected void onDestroy() {
        // Closes a showing dialog before the window goes away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (bookDownloader != null) {
            bookDownloader = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);
        // Extras may be null; then only the views and listeners are set up, and the activity
        // finishes.
        Bundle bundle = getIntent().getExtras();

        cbMenuArchive = $(R.id.menu_archive);
        bookListPage = $(R.id.bottom_navigation_item_library);
        bookListPage.setOnClickListener(v -> goToBookListPage());
        archivePage = $(R.id.bottom_navigation_item_archive);
        archivePage.setOnClickListener(v -> goToArchivePage());
        settingsPage = $(R.id.bottom_navigation_item_settings);
        settingsPage.setOnClickListener(v -> goToSettingsPage());
        // The click has already flipped the checkbox when this runs; showError flips it back if
        // the request fails.
        cbMenuArchive.setOnClickListener(this::onArchiveStatusChanged);

        if (bundle != null) {
            String authorName = bundle.getString("author");
            String coverUrl = bundle.getString("cover_image");
            bookId = bundle.getString("book_id");
            claimId = bundle.getInt("claim_id");
            bookTitle = bundle.getString("title");
            source = (PagesEnum) bundle.getSerializable("source_page");
            if (source != null) {
                setupBottomNavigationBar(source);
                // The box starts checked only when the user came from the archive page.
                cbMenuArchive.setChecked(PagesEnum.ARCHIVE == source);
            }
            ImageView imageView = $(R.id.cover_image);
            TextView titleTextView = $(R.id.book_title_text);
            TextView authorTextView = $(R.id.book_title_author);

            // A null or empty URL loads the placeholder directly; a URL that fails to load also
            // ends on the placeholder.
            if (coverUrl != null && !coverUrl.isEmpty()) {
                Picasso.with(this)
                        .load(coverUrl)
                        .error(R.drawable.ic_no_cover_big)
                        .into(imageView);
            } else {
                Picasso.with(getApplicationContext())
                        .load(R.drawable.ic_no_cover_big)
                        .into(imageView);
            }

            titleTextView.setText(bookTitle);
            authorTextView.setText(authorName);
            // Each downloader callback reuses the view's error handlers, so every failure ends in
            // the same error dialog.
            bookDownloader = new BookDownloader(this, new DownloadCallback() {
                @Override
                public void onDownloadFailed(int errorCode) {
                    downloadFailed(errorCode);
                }

                @Override
                public void onConnectionFailed() {
                    connectionFailed();
                }

                @Override
                public void onFileIsEmpty() {
                    fileIsEmpty();
                }

                @Override
                public void onKindleCloudIntent() {
                    kindleCloudIntent();
                }
            });

            // Returns the book id and its current checkbox state to the source page; unlike
            // onBackPressed, this keeps the activity alive and adds no animation flag.
            $(R.id.back_button).setOnClickListener(v -> {
                Intent back = getIntentDependingOnSource();

                Bundle backData = new Bundle();
                backData.putString("book_id", bookId);
                backData.putBoolean("book_archived", cbMenuArchive.isChecked());
                back.putExtras(backData);

                startActivity(back);
            });

            // Reading always goes through the permission check first; it opens the picker at once
            // if both permissions are already held.
            $(R.id.btn_read).setOnClickListener(v -> checkPermissionsForReader());

        } else {
            finish();
        }
    }

    @Override
    public void downloadBook(String bookTitle, String claimId) {
        try {
            bookDownloader.downloadBook(bookTitle, claimId);
        } catch (TokenExpiredException exc) {
            Crashlytics.logException(exc);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void downloadBookForReader(ReaderInfo readerInfo, String bookTitle, String claimId) {
        try {
            bookDownloader.downloadBookForReader(readerInfo, bookTitle, claimId);
        } catch (TokenExpiredException exc) {
            Crashlytics.logException(exc);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
            startActivity(intent);
            finish();
        }
    }

    private void onArchiveStatusChanged(View view) {
        try {
            _presenter.archiveCall(bookId);
        } catch (TokenExpiredException exc) {
            Crashlytics.logException(exc);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Highlights exactly the item matching the page; a page outside these three leaves all of them
     * unselected.
     */
    private void setupBottomNavigationBar(@NonNull PagesEnum activePage) {
        bookListPage.setSelected(this, activePage == PagesEnum.LIBRARY);
        archivePage.setSelected(this, activePage == PagesEnum.ARCHIVE);
        settingsPage.setSelected(this, activePage == PagesEnum.SETTINGS);
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the task, so the list becomes its only activity and back
     * does not return here; desired_page picks the tab.
     */
    private void goToBookListPage() {
        Intent i = new Intent(this, BooksListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("desired_page", PagesEnum.LIBRARY);
        startActivity(i);
    }

    private void goToArchivePage() {
        Intent i = new Intent(this, BooksListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("desired_page", PagesEnum.ARCHIVE);
        startActivity(i);
    }

    /**
     * Same task reset as the list pages, but without a desired_page extra.
     */
    private void goToSettingsPage() {
        Intent i = new Intent(this, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    @Override
    public void downloadFailed(int errorCode) {
        showErrorDialog(String.format(getString(R.string.error_book_download_code), errorCode));
    }

    @Override
    public void connectionFailed() {
        showErrorDialog(getString(R.string.error_no_connection));
    }

    @Override
    public void fileIsEmpty() {
        showErrorDialog(getString(R.string.error_empty_file));
    }

    @Override
    public void kindleCloudIntent() {
        showErrorDialog(getString(R.string.error_send_to_kindle_cloud));
    }

    @NonNull
    @Override
    protected BookDetailsMvpPresenter getPresenter() {
        // Each activity gets its own presenter, because getInstance never reuses one.
        return BookDetailsMvpPresenter.getInstance();
    }

    @Override
    public void onPermissionsGranted() {
        // The picker is given this activity as its DialogDownloadCallback; a choice returns in
        // downloadBookFromDialog.
        new ReaderPickerDialog(this, this, bookId, claimId, bookTitle).show();
    }

    @Override
    public void downloadBookFromDialog(ReaderInfo readerInfo, String bookTitle, String claimId) {
        // The presenter then calls back downloadBook or downloadBookForReader, depending on
        // whether a reader was chosen.
        _presenter.downloadBook(readerInfo, bookTitle, claimId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = getIntentDependingOnSource();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private Intent getIntentDependingOnSource() {
        Intent intent;
        // ARCHIVE opens the list on the archive tab and SETTINGS opens settings. LIBRARY, any
        // other page or a null source opens the list with no desired_page extra.
        if (source != null) {
            switch (source) {
                case ARCHIVE:
                    intent = new Intent(getApplicationContext(), BooksListActivity.class);
                    intent.putExtra("desired_page", PagesEnum.ARCHIVE);
                    break;
                case SETTINGS:
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    break;
                default:
                    intent = new Intent(getApplicationContext(), BooksListActivity.class);
            }
        } else {
            intent = new Intent(getApplicationContext(), BooksListActivity.class);
        }
        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Both permissions must be granted; an empty result, which Android returns when the
            // request is interrupted, counts as a refusal.
            boolean isGranted = grantResults.length == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                onPermissionsGranted();
            } else {
                Toast.makeText(this, getString(R.string.error_no_permissions), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showError(String error) {
        // A failed archive request lands here: after the message, the checkbox is flipped back so
        // it again matches the state before the click.
        Toast.makeText(this, (error == null) ? getString(R.string.error_network) : error, Toast.LENGTH_SHORT).show();
        cbMenuArchive.setChecked(!cbMenuArchive.isChecked());
    }

    @Override
    public void showProgress(boolean isShow) {
        if (isShow) {
            if (progressDialog == null) {
                progressDialog = new TransparentProgressDialog(this);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void sessionExpired() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void bookStatusUpdated() {
        // The checkbox already holds the new state. Coming from LIBRARY, checking it stores this
        // book's id as changed; coming from ARCHIVE, unchecking it does, so the id is stored only
        // when the status now differs from the source page. For example, from ARCHIVE with the box
        // checked again, an empty string is stored. SETTINGS stores an empty string, and a null
        // source stores nothing.
        boolean isArchivedChecked = cbMenuArchive.isChecked();
        if (source != null) {
            switch (source) {
                case ARCHIVE:
                    _presenter.updateBookWithChangedStatus((isArchivedChecked) ? "" : bookId);
                    break;
                case LIBRARY:
                    _presenter.updateBookWithChangedStatus((isArchivedChecked) ? bookId : "");
                    break;
                default:
                    _presenter.updateBookWithChangedStatus("");
                    break;
            }
        }
    }

    /**
     * True only when both permissions that the reader path requests are already held.
     */
    private boolean checkAllPermissions() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    void checkPermissionsForReader() {
        if (!checkAllPermissions()) {
            // The answer arrives asynchronously in onRequestPermissionsResult, which opens the
            // picker on success.
            requestPermissions(new String[]{
                    Manifest.permission.KILL_BACKGROUND_PROCESSES,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        } else {
            onPermissionsGranted();
        }
    }

    public void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this,
                permissions,
                PERMISSIONS_REQUEST_CODE);
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it; the listener is set after
     * show but finds the button in the already inflated layout. A null message falls back to the
     * generic network error.
     */
    private void showErrorDialog(String errorMsg) {
        @SuppressLint("InflateParams")
        View alertLayout = View.inflate(this, R.layout.layout_alert_error, null);
        TextView messageAlert = alertLayout.findViewById(R.id.message_alert);
        TextView title = alertLayout.findViewById(R.id.alert_title);

        Button okButton = alertLayout.findViewById(R.id.alertokb);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        title.setText(R.string.error_donload);
        builder.setCancelable(false);
        messageAlert.setText((errorMsg == null) ? getString(R.string.error_network) : errorMsg);

        final AlertDialog dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(view -> {
            dialog.cancel();
            dialog.dismiss();
        });
    }
}
