/*
 * Shows a splash screen, then after a three-second delay opens the permissions, login or books
 * list screen, depending on the stored permission value and token. If the launch intent is a VIEW
 * link with data, the last path segment of the link is stored through AppUtils before the delay
 * starts. The Handler field ties the two ends together: onCreate posts the delayed routing to it,
 * and onDestroy drops anything still pending.
 */
package com.renladex.instafreebie.modules.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.permissions.PermissionsActivity;
import com.renladex.instafreebie.utils.AppUtils;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before routing runs: 3000 ms is three seconds.
     */
    private static final int SPLASH_TIME_OUT = 3000;

    private AppUtils utils;
    /**
     * Created with the activity, so it is bound to the main thread's looper and runs
     * startNextActivity on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window tweaks come before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        initStatusBarColor();

        setContentView(R.layout.activity_splash);

        utils = new AppUtils();

        // app link
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getDataString() != null){
            Intent appLinkIntent = getIntent();
            String appLinkAction = appLinkIntent.getAction();
            String appLinkData = appLinkIntent.getDataString();

            if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
                String appId = appLinkData.substring(appLinkData.lastIndexOf("/") + 1);
                utils.setAppId(appId);
            }
        }

        // The routing only runs if the activity is still alive when the delay expires.
        handler.postDelayed(this::startNextActivity, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the delay, e.g. with back, must not open the next screen afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initStatusBarColor() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    private void startNextActivity() {
        Intent intent = null;

        // Resets the stored sort order and the changed-book id on every launch, before the next
        // screen reads them.
        utils.cleanSortOrder();
        //clean the id of the book with changed status
        utils.setBookWithChangedStatusId("");

        // Routing rules: an empty permission opens the permissions screen. A missing token with
        // permission "1" opens login. A present token forces permission to "1" and opens the books
        // list. A missing token with any other permission leaves intent null.
        if (TextUtils.isEmpty(utils.getPermission())) {
            intent = new Intent(getApplicationContext(), PermissionsActivity.class);
        } else {
            try {
                if (utils.getTokenId() == null && utils.getPermission().equals("1")) {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                } else if (utils.getTokenId() != null) {

                    utils.setPermission("1");
                    intent = new Intent(getApplicationContext(), BooksListActivity.class);
                }
            } catch (TokenExpiredException e) {
                Crashlytics.logException(e);
                // An expired token goes to login with the session-expired flag. It returns early,
                // so this path skips the no-animation and clear-top flags and the error toast.
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
                startActivity(intent);
                finish();
                return;
            }

        }
        // Only reached with no matching rule, for example a permission other than "1" and no
        // token; the user gets a support error instead of a new screen.
        if (intent == null){
            Toast.makeText(this, getString(R.string.error_support), Toast.LENGTH_SHORT).show();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack whichever branch ran, so back never
        // returns to it.
        finish();

    }
}
