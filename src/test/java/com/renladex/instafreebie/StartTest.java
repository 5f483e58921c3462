/*
 * Covers what the app opens on launch. The splash leads to the permission intro, login or the
 * library depending on the stored permission and token, and an app link carries an id into login.
 * The stored token is kept encrypted in shared preferences and wiped by a one-time migration.
 * Tests set state through AppUtils or write the preferences directly, then launch.
 */
package com.renladex.instafreebie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.TextView;

import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.permissions.PermissionsActivity;
import com.renladex.instafreebie.modules.splash.SplashActivity;
import com.renladex.instafreebie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensPermissionsIntro() {
        assertEquals(PermissionsActivity.class, launchPastSplash().getClass());
    }

    @Test
    public void backDuringSplashOpensNothing() {
        // setup runs the splash through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // After the back press the splash is torn down. idle(3000) then gives any delayed start
        // time to run, and none may happen.
        splash.pause().stop().destroy();
        idle(3000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void appLinkIdFillsLoginPasswordField() {
        // Permission "1" is what the intro stores once both permissions are granted, so the launch
        // goes past the intro.
        new AppUtils().setPermission("1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookportal.example/books/abc123"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Looks up in the manifest which activity handles the link, then starts that class with
        // the link intent.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        Activity splash = start(link.setClassName(target.packageName, target.name));
        idle(3000);
        Activity login = next(splash);
        assertEquals(LoginActivity.class, login.getClass());
        // The last path segment of the link, "abc123", fills the code field that holds the
        // password.
        assertEquals("abc123", ((TextView) login.findViewById(R.id.code_edit)).getText().toString());
    }

    @Test
    public void storedTokenOpensLibrary() throws Exception {
        assertEquals(BooksListActivity.class, library(claims(1, 2)).getClass());
    }

    @Test
    public void unreadableTokenEndsSession() {
        new AppUtils().setPermission("1");
        // Writes a plain string straight under token_id, bypassing the encryption AppUtils
        // applies, so reading it back fails.
        prefs().edit().putString("token_id", "not a ciphertext").commit();
        Activity login = launchPastSplash();
        assertEquals(LoginActivity.class, login.getClass());
        // A token that cannot be read ends the session just like an expired one.
        assertEquals(string(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenIsStoredEncryptedAndReadBack() throws Exception {
        new AppUtils().setTokenId(TOKEN);
        String stored = prefs().getString("token_id", null);
        assertNotEquals(TOKEN, stored);
        // The stored value differs from the token and is longer than it, so the token is not kept
        // in plain text.
        assertTrue(stored.length() > TOKEN.length());
        assertEquals(TOKEN, new AppUtils().getTokenId());
    }

    @Test
    public void migrationClearsStoredTokenOnlyOnce() throws Exception {
        InstaFreebieApplication app = (InstaFreebieApplication) RuntimeEnvironment.getApplication();
        new AppUtils().setTokenId(TOKEN);
        // The first call keeps the token. Only after migration_prefs is emptied does a call clear
        // it, so that file is what records that the migration has run.
        app.migrateToCryptedPreferences();
        assertEquals(TOKEN, new AppUtils().getTokenId());
        app.getSharedPreferences("migration_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        app.migrateToCryptedPreferences();
        assertNull(new AppUtils().getTokenId());
    }

    /**
     * The preferences file that holds token_id.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("instafreebie_prefs", Context.MODE_PRIVATE);
    }
}
