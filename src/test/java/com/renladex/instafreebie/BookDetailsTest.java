/*
 * Drives the book details screen end to end against the mock server: showing the book, archiving
 * it or failing to, navigating away, and downloading the file through the reader picker. Every
 * test opens book 7 from a one-book library, so the claim id is 7, the book id "b-7" and the title
 * "Title 7". A download is checked at three points: the request line the server saw, the intent
 * the screen started, and the bytes written to disk. Reader apps are faked by registering packages
 * with a launcher activity in Robolectric's package manager, and the tests check which picker rows
 * then show. The server also counts requests, so a test can prove that a step made no network
 * call.
 */
package com.renladex.instafreebie;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.instafreebie.model.BookDownloader;
import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.utils.AppUtils;
import com.renladex.instafreebie.utils.PagesEnum;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookDetailsTest extends AppTestBase {

    /**
     * Package names the reader tests install; the details screen is expected to launch them by
     * package.
     */
    private static final String KOBO = "com.kobobooks.android";
    private static final String KINDLE = "com.amazon.kindle";

    /**
     * Opens the details of book 7 from the library, with the Downloads folder inside external
     * storage as on a device.
     */
    private Activity details() throws Exception {
        // The download folder is created first and its parent then becomes external storage, so
        // saved books sit under a "Download" directory there, as the provider URI in the epub test
        // shows.
        File downloads = BookDownloader.getBookDownloadFolder();
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        BooksListActivity library = library(claims(7, 7));
        ((ViewGroup) library.findViewById(R.id.recycler_book_listing)).getChildAt(0).performClick();
        return next(library);
    }

    /**
     * Taps read with the permissions the screen checks granted, and returns the reader picker.
     */
    private Dialog readerPicker(Activity details) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.KILL_BACKGROUND_PROCESSES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.btn_read).performClick();
        // This is the picker only if the tap opened a dialog; otherwise an older dialog comes
        // back.
        return ShadowDialog.getLatestDialog();
    }

    private static void installReader(String packageName) {
        // Installing a bare package is not enough: the activity with a MAIN/LAUNCHER filter lets
        // the package manager resolve a launch intent for it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static File readerFile(String dir, String name) {
        // Resolved against the external storage set in details(), so it must be called after
        // details().
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        // The reader's folder is created up front, as an installed reader would already have it.
        folder.mkdirs();
        return new File(folder, name);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 to compare it with the body the server sent.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void detailsShowBookAndArchiveBoxMarksItForRemoval() throws Exception {
        Activity details = details();
        // Both texts come straight from claims(7, 7).
        assertEquals("Title 7", ((TextView) details.findViewById(R.id.book_title_text)).getText().toString());
        assertEquals("Author 7", ((TextView) details.findViewById(R.id.book_title_author)).getText().toString());
        ImageView cover = details.findViewById(R.id.cover_image);
        // The cover is set asynchronously, so the test polls for it.
        until(() -> cover.getDrawable() != null);
        // Queued before the tap, because the archive request leaves as soon as the box is clicked.
        enqueueJson(200, "{\"status\":\"archived\"}");
        details.findViewById(R.id.menu_archive).performClick();
        assertEquals("b-7", form(request()).get("book_id"));
        // The id is stored only after the reply is handled, hence the wait.
        until(() -> "b-7".equals(new AppUtils().getBookWithChangedStatusId()));
        details.onBackPressed();
        // Back starts the library explicitly and finishes the details screen.
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(BooksListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void failedArchiveShowsErrorAndUnticksBox() throws Exception {
        Activity details = details();
        CheckBox box = details.findViewById(R.id.menu_archive);
        // The toast is expected to show the message field of this error body.
        enqueueJson(500, "{\"message\":\"Server error.\"}");
        box.performClick();
        until(() -> "Server error.".equals(ShadowToast.getTextOfLatestToast()));
        // The box, ticked by the click, must be unticked again after the failure.
        assertFalse(box.isChecked());
        // The latest dialog must have closed once the failure was handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backFromArchivedBookReturnsToArchive() throws Exception {
        Activity details = details();
        details.findViewById(R.id.bottom_navigation_item_archive).performClick();
        // The tab starts the list screen with ARCHIVE as its serializable desired_page extra.
        assertEquals(PagesEnum.ARCHIVE, shadowOf(details).getNextStartedActivity().getSerializableExtra("desired_page"));
    }

    @Test
    public void epubIsDownloadedAndOpenedThroughChooser() throws Exception {
        Activity details = details();
        // No response code is set, so MockWebServer answers 200.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/epub+zip").setBody("EPUB BYTES"));
        readerPicker(details).findViewById(R.id.download_text).performClick();
        // The path carries the claim id, not the book id: claim 7 with epub gives
        // /api/v2/claims/7/file/epub.
        assertEquals("GET /api/v2/claims/7/file/epub HTTP/1.1", request().getRequestLine());
        // The chooser is awaited because it starts only after the download finishes off the main
        // thread.
        Intent chooser = awaitNextIntent(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/epub+zip", view.getType());
        // The file is named after the title plus its extension, with the space encoded as %20 in
        // the URI.
        assertEquals("content://com.renladex.instafreebie.provider/external/Download/Title%207.epub", view.getData().toString());
        File book = new File(BookDownloader.getBookDownloadFolder(), "Title 7.epub");
        assertEquals("EPUB BYTES", read(book));
        // Opening the content URI shows that the provider maps it back to the saved file.
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData()));
    }

    @Test
    public void failedDownloadsShowTheirDialog() throws Exception {
        Activity details = details();
        enqueueJson(404, "{\"message\":\"Not found.\"}");
        readerPicker(details).findViewById(R.id.download_text).performClick();
        // The 404 status code is formatted into the message.
        assertEquals(string(R.string.error_book_download_code, 404), dialogMessage());
        clickDialogOk();
        // A 200 whose body is JSON instead of a book must give the empty-file message.
        enqueueJson(200, "{\"status\":\"error\"}");
        readerPicker(details).findViewById(R.id.download_text).performClick();
        assertEquals(string(R.string.error_empty_file), dialogMessage());
        clickDialogOk();
        // The connection drops before any reply, which must show the no-connection message.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        readerPicker(details).findViewById(R.id.download_text).performClick();
        assertEquals(string(R.string.error_no_connection), dialogMessage());
        clickDialogOk();
        ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows a toast instead of a dialog and sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        readerPicker(details).findViewById(R.id.download_text).performClick();
        assertEquals(string(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // The library's claims call plus three download attempts; the offline attempt adds no
        // request.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void refusedPermissionsShowToast() throws Exception {
        Activity details = details();
        // One denied result out of two is enough for the toast.
        details.onRequestPermissionsResult(23442, new String[2], new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.error_no_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void koboTutorialThenDownloadIntoKoboFolderAndLaunch() throws Exception {
        installReader(KOBO);
        Activity details = details();
        // The KOBO package's epub folder; this download must land there, not in the download
        // folder.
        File book = readerFile("Android/data/com.kobobooks.android/files/epubs", "Title 7.epub");
        Dialog picker = readerPicker(details);
        // Only the installed reader's row is shown; the other reader row stays hidden.
        assertTrue(picker.findViewById(R.id.kobo_text_layout).isShown());
        assertFalse(picker.findViewById(R.id.nook_text_layout).isShown());
        picker.findViewById(R.id.kobo_text_layout).performClick();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        // The tutorial loads a bundled asset page; opening the asset next checks that it exists,
        // since the WebView shadow only records the URL.
        assertEquals("file:///android_asset/kobo.html", shadowOf((WebView) tutorial.findViewById(R.id.tutorial_webview)).getLastLoadedUrl());
        RuntimeEnvironment.getApplication().getAssets().open("kobo.html").close();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/epub+zip").setBody("KOBO BOOK"));
        // Open-in fetches the epub and then launches the KOBO package.
        tutorial.findViewById(R.id.open_in_button).performClick();
        assertEquals("GET /api/v2/claims/7/file/epub HTTP/1.1", request().getRequestLine());
        assertEquals(KOBO, awaitNextIntent(details).getComponent().getPackageName());
        assertEquals("KOBO BOOK", read(book));
        // A second open, with the file already on disk, launches the reader again without
        // downloading.
        readerPicker(details).findViewById(R.id.kobo_text_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.open_in_button).performClick();
        assertEquals(KOBO, shadowOf(details).getNextStartedActivity().getComponent().getPackageName());
        // Two requests only: the claims call and the first download.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void kindleDownloadsMobiAndCloudShowsItsMessage() throws Exception {
        installReader(KINDLE);
        Activity details = details();
        File book = readerFile("kindle", "Title 7.mobi");
        Dialog picker = readerPicker(details);
        picker.findViewById(R.id.kindle_cloud_text_layout).performClick();
        // The cloud option shows only a message and sends no request.
        assertEquals(string(R.string.error_send_to_kindle_cloud), dialogMessage());
        clickDialogOk();
        readerPicker(details).findViewById(R.id.kindle_text_layout).performClick();
        // The body is cut off partway, which must count as a lost connection.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/x-mobipocket-ebook")
                .setBody("PARTIAL MOBI").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        ShadowDialog.getLatestDialog().findViewById(R.id.open_in_button).performClick();
        assertEquals(string(R.string.error_no_connection), dialogMessage());
        clickDialogOk();
        // No partial file may remain after the broken download.
        assertFalse(book.exists());
        // Consumes the dropped request so the next request() returns the retry.
        request();
        readerPicker(details).findViewById(R.id.kindle_text_layout).performClick();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/x-mobipocket-ebook").setBody("MOBI"));
        ShadowDialog.getLatestDialog().findViewById(R.id.open_in_button).performClick();
        // The KINDLE package's row asks for mobi: claim 7 with extension mobi.
        assertEquals("GET /api/v2/claims/7/file/mobi HTTP/1.1", request().getRequestLine());
        assertEquals(KINDLE, awaitNextIntent(details).getComponent().getPackageName());
        // The complete body is saved in the KINDLE package's folder under "Title 7.mobi".
        assertEquals("MOBI", read(book));
    }
}
