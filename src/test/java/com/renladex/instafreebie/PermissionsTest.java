/*
 * Walks the permission intro through both storage permissions. On each pass it clicks the page's
 * button, checks that exactly that one permission was requested, grants it in the shadow
 * application and delivers the result. Afterwards the intro should have stored permission "1" and
 * opened login.
 */
package com.renladex.instafreebie;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsTest extends AppTestBase {

    @Test
    public void grantingBothStoragePermissionsStoresPermissionAndOpensLogin() {
        Activity intro = launchPastSplash();
        for (String permission : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            button(intro.findViewById(android.R.id.content)).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
            assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
            // Granted in the shadow application before the result is delivered, so any permission
            // check by the activity already sees it as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        assertEquals("1", new AppUtils().getPermission());
        assertEquals(LoginActivity.class, next(intro).getClass());
    }

    /**
     * Depth-first search for the first Button under view, returning null when there is none. The
     * page is rebuilt for each permission, so the button is looked up again on every pass.
     */
    private static View button(View view) {
        if (view instanceof Button) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
