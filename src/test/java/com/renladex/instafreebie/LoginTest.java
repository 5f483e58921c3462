/*
 * Drives the sign-in screen under Robolectric with a mock web server. signIn fills the form and
 * clicks the login button, and each test checks the token request sent, the dialog or toast shown,
 * and what was stored or started. Error answers are tried one after another on the same screen.
 * Each dialog is dismissed before the next attempt, so the latest dialog read always belongs to
 * that attempt.
 */
package com.renladex.instafreebie;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.termsandconditions.TermsActivity;
import com.renladex.instafreebie.modules.web.WebActivity;
import com.renladex.instafreebie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * The code field receives the password. termsTicked sets the terms checkbox, which decides
     * whether anything is sent at all.
     */
    private static void signIn(Activity login, boolean termsTicked) {
        ((TextView) login.findViewById(R.id.email_edit)).setText("reader@example.com");
        ((TextView) login.findViewById(R.id.code_edit)).setText("secret123");
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(termsTicked);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void signInStoresTokenAndOpensLibrary() throws Exception {
        Activity login = login();
        // Queued before signIn, because the click sends the token request at once.
        enqueueJson(200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + TOKEN + "\"}");
        signIn(login, true);
        RecordedRequest request = request();
        assertEquals("POST /oauth/token HTTP/1.1", request.getRequestLine());
        Map<String, String> fields = form(request);
        // The form is an OAuth password grant, with the e-mail address as username.
        assertEquals("password", fields.get("grant_type"));
        assertEquals("reader@example.com", fields.get("username"));
        assertEquals("secret123", fields.get("password"));
        // The library is checked through the class name of the started intent, and the token is
        // stored exactly as received.
        assertEquals(BooksListActivity.class.getName(), awaitNextIntent(login).getComponent().getClassName());
        assertEquals(TOKEN, new AppUtils().getTokenId());
    }

    @Test
    public void termsNotTickedShowsDialogAndSendsNothing() {
        Activity login = login();
        signIn(login, false);
        assertEquals(string(R.string.message_agree_terms), dialogMessage());
        // With the terms unticked, the login stops before any request reaches the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loginErrorsShowTheirMessage() throws Exception {
        Activity login = login();
        enqueueJson(401, "{\"error\":\"unconfirmed\",\"message\":\"Unconfirmed email address.\"}");
        signIn(login, true);
        // For the unconfirmed error the screen shows its own wording, not the server's message.
        assertEquals("Please confirm your email address before logging in.", dialogMessage());
        clickDialogOk();
        enqueueJson(401, "{\"error\":\"invalid_credentials\",\"message\":\"The user credentials were incorrect.\"}");
        signIn(login, true);
        assertEquals("The user credentials were incorrect.", dialogMessage());
        clickDialogOk();
        enqueueJson(200, "{\"error\":\"invalid_grant\",\"message\":\"Try again\"}");
        signIn(login, true);
        // An error body on a 200 is shown as the error code, a full stop and the message:
        // "invalid_grant. Try again".
        assertEquals("invalid_grant. Try again", dialogMessage());
        clickDialogOk();
        server.enqueue(new MockResponse().setResponseCode(500));
        signIn(login, true);
        // A 500 with no body falls back to the network error string.
        assertEquals(string(R.string.error_network), dialogMessage());
        // After four failed attempts, nothing was started and no token was stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new AppUtils().getTokenId());
    }

    @Test
    public void expiredSessionShowsToast() {
        // The session-expired extra alone, with no request, yields the toast during setup.
        Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true)).setup();
        assertEquals(string(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTermsForgotPasswordAndRegister() {
        Activity login = login();
        login.findViewById(R.id.editText2).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.forgotPass).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), forgot.getComponent().getClassName());
        // forgotPass opens WebActivity with action 0 and register opens it with action 1. The
        // default of -1 would show up if the extra were absent.
        assertEquals(0, forgot.getIntExtra("WebView action", -1));
        login.findViewById(R.id.register).performClick();
        assertEquals(1, shadowOf(login).getNextStartedActivity().getIntExtra("WebView action", -1));
    }
}
