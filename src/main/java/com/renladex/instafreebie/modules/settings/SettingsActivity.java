/*
 * Drives the settings screen. Taps on its rows open a logout confirmation or the change-password
 * screen, and the two bottom navigation items restart the book list on its archive or library
 * page. Logout first asks the presenter to wipe stored session data, then opens the login screen
 * and closes this one. Leaving with back needs two presses within three seconds: the first press
 * only shows a message and sets a flag that a delayed task clears again.
 */
package com.renladex.instafreebie.modules.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.settings.changepassword.ChangePasswordActivity;
import com.renladex.instafreebie.utils.PagesEnum;

public class SettingsActivity extends MvpActivity<SettingsMvpPresenter> implements SettingsMvpView {

    /**
     * Set by the first back press and cleared by a delayed task three seconds later; while it is
     * true, the next back press finishes the activity.
     */
    private boolean isExiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_settings);
        $(R.id.logout_view).setOnClickListener(v -> showLogout());
        $(R.id.change_pass_view).setOnClickListener(v -> changePassword());
        $(R.id.bottom_navigation_item_archive).setOnClickListener(v -> goToBookArchivePage());
        $(R.id.bottom_navigation_item_library).setOnClickListener(v -> goToBookListPage());
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the current task, so the book list becomes its only
     * activity and back will not return here; the "desired_page" extra picks the page it opens on.
     */
    private void goToBookArchivePage() {
        Intent intent = new Intent(this, BooksListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("desired_page", PagesEnum.ARCHIVE);
        startActivity(intent);
        // Zero for both animations, together with FLAG_ACTIVITY_NO_ANIMATION, makes the switch
        // look like a tab change rather than a new screen.
        overridePendingTransition(0, 0);
    }

    /**
     * Same as the archive navigation, but it asks the book list for its library page.
     */
    private void goToBookListPage() {
        Intent intent = new Intent(this, BooksListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("desired_page", PagesEnum.LIBRARY);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @NonNull
    @Override
    protected SettingsMvpPresenter getPresenter() {
        // getInstance builds a new presenter on every call, so no presenter state is shared
        // between activity instances.
        return SettingsMvpPresenter.getInstance();
    }

    private void showLogout() {
        AlertDialog dialog;
        // The dialog uses a custom layout, so its buttons are wired by hand below rather than
        // through the builder's button methods.
        View alertLayout = View.inflate(this, R.layout.layout_logout_alert, null);
        TextView positiveButton = $(alertLayout, R.id.positive_btn);
        TextView cancelButton = $(alertLayout, R.id.cancel_btn);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        dialog = builder.create();
        dialog.show();
        // Session data is cleared before the login screen starts, so the login screen sees no
        // stored token or user id.
        positiveButton.setOnClickListener(view -> {
            _presenter.logout();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // CLEAR_TOP removes any activities above an existing login screen in the task;
            // finish() then closes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        });
        cancelButton.setOnClickListener(view -> {
            // cancel() also runs any cancel listener before the dialog is dismissed; no such
            // listener is set here.
            dialog.cancel();
            dialog.dismiss();
        });
    }

    private void changePassword() {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (isExiting) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
            isExiting = true;
            // Example: a press at 0 ms shows the message and sets the flag, a second press at 2000
            // ms finishes, and a press at 3500 ms shows the message again because the flag was
            // cleared at 3000 ms.
            new Handler().postDelayed(() -> isExiting = false, 3000);
        }
    }
}
