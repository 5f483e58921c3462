/*
 * Runs the book-list screens under Robolectric against a mock web server. Each test queues canned
 * JSON answers, works the views, then checks the request the app sent (request line, bearer
 * header, form fields) and waits for the screen to show the answer. Answers are served in the
 * order they were queued, so each enqueue comes before the action that fires the request it
 * serves. State the screens persist, such as the token, the sort order and the id of a book whose
 * status changed, is read back through AppUtils.
 */
package com.renladex.instafreebie;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.settings.SettingsActivity;
import com.renladex.instafreebie.utils.AppUtils;
import com.renladex.instafreebie.views.BottomNavigationItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppTestBase {

    /**
     * Static and keyed on the activity passed in, so it serves the archive screen as well as the
     * library. Lambdas given to until look the list up again on each check.
     */
    private static RecyclerView list(Activity library) {
        return library.findViewById(R.id.recycler_book_listing);
    }

    @Test
    public void libraryRequestsFirstPageInStoredOrderAndListsBooks() throws Exception {
        Activity library = launchSignedIn(200, claims(1, 3));
        RecordedRequest request = request();
        // The first request of the signed-in launch is the claims POST, answered with the 200 body
        // passed to launchSignedIn.
        assertEquals("POST /api/v2/claims HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
        Map<String, String> fields = form(request);
        assertEquals("1", fields.get("page"));
        // With no sort chosen the library asks for "newest". Choosing the first sort item sends
        // "title" instead, as chosenSortOrderIsStoredAndRequested shows.
        assertEquals("newest", fields.get("sort_type"));
        // Library requests leave the archive field out; the archive screen sends it as "true".
        assertNull(fields.get("archive"));
        // getChildCount counts rows the RecyclerView has laid out, so 3 means all three claims are
        // on screen.
        until(() -> list(library).getChildCount() == 3);
        // The row title is expected with two leading spaces, exactly as the row's TextView holds
        // it.
        assertEquals("  Title 1", ((TextView) list(library).getChildAt(0).findViewById(R.id.txt_book_title)).getText().toString());
        // While the library has books the claim button stays hidden; an empty library shows it
        // (see the pull-to-refresh test).
        assertFalse(library.findViewById(R.id.claimBookBtn).isShown());
    }

    @Test
    public void scrollingLoadsLaterPagesUntilAnEmptyOne() throws Exception {
        BooksListActivity library = library(claims(1, 10));
        // Queued before the scroll, because the scroll itself fires the page-2 request.
        enqueueJson(200, claims(10, 14));
        // 5000 px is used as enough to reach the end of the list and start the next page load.
        list(library).scrollBy(0, 5000);
        assertEquals("2", form(request()).get("page"));
        // The adapter count is checked rather than the child count, since 14 items need not all be
        // laid out at once.
        until(() -> list(library).getAdapter().getItemCount() == 14);
        // An empty page answers page 3 and should stop any further paging.
        enqueueJson(200, claims(1, 0));
        list(library).scrollBy(0, 5000);
        assertEquals("3", form(request()).get("page"));
        // idle lets any load started by a scroll run. The final total of three requests (pages 1,
        // 2 and 3) proves that the scroll after the empty page sent nothing.
        idle(500);
        list(library).scrollBy(0, 5000);
        idle(500);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void searchSendsTermAndShowsWhenNothingFound() throws Exception {
        BooksListActivity library = library(claims(1, 2));
        // The search field stays hidden until the toggle is clicked.
        library.findViewById(R.id.toggle_search_view).performClick();
        EditText search = library.findViewById(R.id.search_edit);
        assertTrue(search.isShown());
        search.setText("nomatch");
        enqueueJson(200, claims(1, 0));
        // Simulates the keyboard's search key, which is what sends the term; the empty answer was
        // queued just before.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("nomatch", form(request()).get("search_term"));
        TextView noBooks = library.findViewById(R.id.no_book_text);
        until(noBooks::isShown);
        // An empty search answer shows the no-books text, and unlike an empty library it does not
        // offer the claim button.
        assertEquals(string(R.string.no_books_found), noBooks.getText().toString());
        assertFalse(library.findViewById(R.id.claimBookBtn).isShown());
    }

    @Test
    public void pullToRefreshReloadsAndEmptyLibraryShowsClaimButton() throws Exception {
        BooksListActivity library = library(claims(1, 1));
        enqueueJson(200, claims(1, 0));
        // A pull ends in a view animation, which Robolectric does not run: the pull's listener is
        // called as that animation's end would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in the support library's SwipeRefreshLayout, so it can only be
        // reached through reflection with setAccessible.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(library.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // A refresh starts again from page 1.
        assertEquals("1", form(request()).get("page"));
        // The empty answer leaves the library with no books, which brings up the claim button.
        until(() -> library.findViewById(R.id.claimBookBtn).isShown());
    }

    @Test
    public void chosenSortOrderIsStoredAndRequested() throws Exception {
        BooksListActivity library = library(claims(1, 2));
        // Clicking the sort area opens an alert dialog of sort choices, which is then read as the
        // latest alert dialog.
        library.findViewById(R.id.spinner_layout).performClick();
        enqueueJson(200, claims(1, 2));
        // Picking item 0 reloads the list at once, hence the answer queued just before. Item 0 is
        // sent as "title" and stored as order 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("title", form(request()).get("sort_type"));
        assertEquals(0, new AppUtils().getStoredSortOrder());
    }

    @Test
    public void unauthenticatedAnswerSendsToLogin() throws Exception {
        // Answers the very first claims request with a 401 and an Unauthenticated body.
        Activity library = launchSignedIn(401, "{\"exception\":\"Unauthenticated.\",\"message\":\"Unauthenticated.\"}");
        Activity login = awaitNext(library);
        // On that answer the library hands over to login, finishes itself and clears the stored
        // token.
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(library.isFinishing());
        assertNull(new AppUtils().getTokenId());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bottomBarItemTakesEachTextSizeInSp() {
        // The xhdpi qualifier sets density 2, so at the default font scale each sp size shows as
        // twice its number in pixels: 10sp gives 20 px and 20sp gives 40 px.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sp_textSizeSelected, "20sp")
                .addAttribute(R.attr.sp_textSizeDeselected, "10sp").build();
        BottomNavigationItem item = new BottomNavigationItem(RuntimeEnvironment.getApplication(), attributes);
        TextView title = item.findViewById(R.id.bottom_navigation_text);
        // A new item starts deselected, so it shows the 10sp size: 20 px.
        assertEquals(20f, title.getTextSize(), 0.01f);
        item.setSelected(RuntimeEnvironment.getApplication(), true);
        // Selecting switches it to the 20sp size: 40 px.
        assertEquals(40f, title.getTextSize(), 0.01f);
    }

    @Test
    public void archivePageRequestsArchivedBooks() throws Exception {
        BooksListActivity library = library(claims(1, 2));
        // Queued before the click, because the archive screen loads its list as it opens.
        enqueueJson(200, claims(3, 3));
        library.findViewById(R.id.bottom_navigation_item_archive).performClick();
        Activity archive = next(library);
        // The archive screen's request carries archive=true, and the claims(3, 3) answer yields
        // the single row awaited below.
        assertEquals("true", form(request()).get("archive"));
        until(() -> list(archive).getChildCount() == 1);
        // The archive screen's bottom bar also leads to settings.
        archive.findViewById(R.id.bottom_navigation_item_settings).performClick();
        assertEquals(SettingsActivity.class, next(archive).getClass());
    }

    @Test
    public void secondBackWithinThreeSecondsExits() throws Exception {
        BooksListActivity library = library(claims(1, 1));
        // A first press only shows the exit toast.
        library.onBackPressed();
        assertEquals(string(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(library.isFinishing());
        // Waiting 3.1 s lets the three-second window lapse, so the next press counts as a first
        // press again.
        idle(3100);
        library.onBackPressed();
        assertFalse(library.isFinishing());
        // A press within the window of the previous press finishes the activity.
        library.onBackPressed();
        assertTrue(library.isFinishing());
    }

    @Test
    public void bookArchivedInDetailsIsDroppedOnReturn() throws Exception {
        BooksListActivity library = library(claims(1, 3));
        // Row index 1 is the second book, whose id is b-2.
        list(library).getChildAt(1).performClick();
        Activity details = next(library);
        enqueueJson(200, "{\"status\":\"archived\"}");
        // The archive menu item posts the book id; its answer was queued first.
        details.findViewById(R.id.menu_archive).performClick();
        RecordedRequest archive = request();
        assertEquals("POST /api/v2/archive HTTP/1.1", archive.getRequestLine());
        assertEquals("b-2", form(archive).get("book_id"));
        // The details screen records the archived book's id through AppUtils, and the library acts
        // on it when it resumes.
        until(() -> "b-2".equals(new AppUtils().getBookWithChangedStatusId()));
        // The details screen is still on top, so the library's onResume is called directly rather
        // than through the lifecycle.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(library);
        // Three books minus the archived one leaves 2.
        assertEquals(2, list(library).getAdapter().getItemCount());
        // idle lets the list lay out again, after which row 1 holds book 3.
        idle(100);
        assertEquals("  Title 3", ((TextView) list(library).getChildAt(1).findViewById(R.id.txt_book_title)).getText().toString());
    }
}
