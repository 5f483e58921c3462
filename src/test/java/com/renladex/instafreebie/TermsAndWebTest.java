/*
 * Tests the terms screen, which fetches HTML and shows it as plain text. Also tests the web
 * screen, which opens a page chosen by an intent action and adds the bearer token only for the
 * claim page. openTerms reaches the terms screen through the login screen's terms link.
 */
package com.renladex.instafreebie;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TermsAndWebTest extends AppTestBase {

    private Activity openTerms() {
        Activity login = login();
        login.findViewById(R.id.editText2).performClick();
        return next(login);
    }

    @Test
    public void termsAreFetchedAndShownAsText() throws Exception {
        // Queued before the screen opens, because it fetches the terms as it starts.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<h1>Terms</h1><p>Be kind.</p>"));
        Activity terms = openTerms();
        assertEquals("GET /tc HTTP/1.1", request().getRequestLine());
        TextView text = terms.findViewById(R.id.text_last_revised);
        until(() -> text.getText().toString().contains("Be kind."));
        // The tags are dropped, so the text begins with the heading's words.
        assertTrue(text.getText().toString().startsWith("Terms"));
    }

    @Test
    public void failedTermsShowDialogThatClosesScreen() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Activity terms = openTerms();
        // A failed fetch shows the empty-result error, and OK closes the screen.
        assertEquals(string(R.string.error_empty_result), dialogMessage());
        clickDialogOk();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void claimPageSendsBearerToken() throws Exception {
        // An empty library shows the claim button used below.
        BooksListActivity library = library(claims(1, 0));
        library.findViewById(R.id.claimBookBtn).performClick();
        ShadowWebView web = shadowOf((WebView) next(library).findViewById(R.id.webView));
        assertTrue(web.getLastLoadedUrl().contains("/web-session/start"));
        // The claim page is loaded with the token as an Authorization header.
        assertEquals("Bearer " + TOKEN, web.getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void forgotPasswordPageOpensWithoutToken() {
        Activity login = login();
        login.findViewById(R.id.forgotPass).performClick();
        WebActivity web = (WebActivity) next(login);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        assertTrue(page.getLastLoadedUrl().contains("/password/reset"));
        // The forgot-password page is loaded with no extra headers at all.
        assertNull(page.getLastAdditionalHttpHeaders());
        assertEquals(string(R.string.forgot_password), web.getSupportActionBar().getTitle());
    }

    @Test
    public void unknownWebActionShowsErrorAndCloses() {
        // Action 7 matches neither of the values login uses (0 and 1), so the generic error is
        // shown and OK finishes the screen.
        Activity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("WebView action", 7)).setup().get();
        assertEquals("Something went wrong. Please try again later.", dialogMessage());
        clickDialogOk();
        assertTrue(web.isFinishing());
    }
}
