/*
 * Tests the settings and change-password screens, reached from a signed-in library through the
 * bottom bar. changePassword opens the password screen and fills its three fields, and
 * doneIconColor reads the tint on the toolbar's check icon. The tests then click that item and
 * check the PATCH sent, the dialogs or toast, and whether the screen or the session ends.
 */
package com.renladex.instafreebie;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Loads a one-book library first, so settings opens from the bottom bar as it does for a
     * signed-in user.
     */
    private Activity settings() throws Exception {
        Activity library = library(claims(1, 1));
        library.findViewById(R.id.bottom_navigation_item_settings).performClick();
        return next(library);
    }

    private AppCompatActivity changePassword(String current, String password, String confirmation) throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.change_pass_view).performClick();
        AppCompatActivity screen = (AppCompatActivity) next(settings);
        // Lets pending work on the new screen run before its fields are filled.
        idle(100);
        ((TextView) screen.findViewById(R.id.et_current_pass_view)).setText(current);
        ((TextView) screen.findViewById(R.id.et_new_pass_view)).setText(password);
        ((TextView) screen.findViewById(R.id.et_confirm_pass_view)).setText(confirmation);
        return screen;
    }

    /**
     * The check icon is tinted through a SRC_IN color filter. Its color is white once all three
     * fields are filled, and the deselected bottom-bar color otherwise.
     */
    private static int doneIconColor(AppCompatActivity screen) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((Toolbar) screen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_check).getIcon().getColorFilter();
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());
        return filter.getColor();
    }

    @Test
    public void logoutClearsStoredDataAndOpensLogin() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.logout_view).performClick();
        // dialog() is the logout confirmation with positive and cancel buttons; the positive one
        // logs out.
        dialog().findViewById(R.id.positive_btn).performClick();
        assertNull(new AppUtils().getTokenId());
        // Logout also resets the stored sort order to 0.
        assertEquals(0, new AppUtils().getStoredSortOrder());
        assertEquals(LoginActivity.class, next(settings).getClass());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cancelledLogoutAndSingleBackKeepSession() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.logout_view).performClick();
        dialog().findViewById(R.id.cancel_btn).performClick();
        // Cancel closes the dialog and leaves the token in place.
        assertFalse(dialog().isShowing());
        assertEquals(TOKEN, new AppUtils().getTokenId());
        settings.onBackPressed();
        // Back on settings follows the same two-press rule as the library: the first press shows a
        // toast, the second finishes the screen.
        assertEquals(string(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void passwordChangeIsSentAndSuccessClosesScreen() throws Exception {
        AppCompatActivity screen = changePassword("secret123", "newsecret1", "newsecret1");
        assertEquals(Color.WHITE, doneIconColor(screen));
        // Queued before the click, because the check item sends the request at once.
        enqueueJson(200, "{\"message\":\"ok\"}");
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        RecordedRequest request = request();
        assertEquals("POST /api/user/password HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
        Map<String, String> fields = form(request);
        // The request is a POST that carries _method=PATCH as a form field, along with the old,
        // new and confirmation passwords.
        assertEquals("PATCH", fields.get("_method"));
        assertEquals("secret123", fields.get("password_old"));
        assertEquals("newsecret1", fields.get("password"));
        assertEquals("newsecret1", fields.get("password_confirmation"));
        assertEquals(string(R.string.activity_change_pass_ok_message), dialogMessage());
        clickDialogOk();
        // Confirming the success dialog closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void doneIconStaysDimUntilAllFieldsAreFilled() throws Exception {
        AppCompatActivity screen = changePassword("secret123", "newsecret1", "");
        // With the confirmation empty, the icon takes the deselected bottom-bar color.
        assertEquals(screen.getResources().getColor(R.color.bottom_navigation_text_deselected), doneIconColor(screen));
    }

    @Test
    public void passwordErrorsAreShownOneAfterAnother() throws Exception {
        AppCompatActivity screen = changePassword("secret123", "short", "other");
        // A 422 with a password error list shows each entry in its own dialog, in order: "Too
        // short." then, after OK, "No match.".
        enqueueJson(422, "{\"message\":\"The given data was invalid.\",\"errors\":{\"password\":[\"Too short.\",\"No match.\"]}}");
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        assertEquals("Too short.", dialogMessage());
        clickDialogOk();
        assertEquals("No match.", dialogMessage());
        clickDialogOk();
        // Once both entries are dismissed, no dialog remains.
        assertFalse(dialog().isShowing());
        // A 422 with only a message shows that message.
        enqueueJson(422, "{\"message\":\"The current password is incorrect.\"}");
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        assertEquals("The current password is incorrect.", dialogMessage());
        clickDialogOk();
        // A 200 with a different message shows that message as it stands, instead of the success
        // text.
        enqueueJson(200, "{\"message\":\"The password was not changed.\"}");
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        assertEquals("The password was not changed.", dialogMessage());
        clickDialogOk();
        // A 500 is reported by a toast rather than a dialog, and the screen stays open.
        server.enqueue(new MockResponse().setResponseCode(500));
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        until(() -> string(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unauthenticatedPasswordChangeSendsToLogin() throws Exception {
        AppCompatActivity screen = changePassword("secret123", "newsecret1", "newsecret1");
        // A 401 sends the user to login and clears the stored token, as on the library.
        enqueueJson(401, "{\"exception\":\"Unauthenticated.\",\"message\":\"Unauthenticated.\"}");
        shadowOf(screen).clickMenuItem(R.id.menu_check);
        assertEquals(LoginActivity.class, awaitNext(screen).getClass());
        assertNull(new AppUtils().getTokenId());
    }
}
