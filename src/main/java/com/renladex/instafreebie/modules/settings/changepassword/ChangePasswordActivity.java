/*
 * Runs the change-password form: three text fields, a toolbar done item whose tint shows whether
 * all three fields are filled, and the dialogs that report the result. Tapping done shows a
 * progress dialog and hands the three strings to the presenter, which answers later through this
 * class's ChangePassView methods. A failure arrives as a list of messages shown one dialog at a
 * time, success shows a dialog whose OK closes the screen, and an expired session sends the user
 * to login. Tinting needs the options menu, so tint calls made before the menu is created do
 * nothing.
 */
package com.renladex.instafreebie.modules.settings.changepassword;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.utils.TransparentProgressDialog;

import java.util.List;

public class ChangePasswordActivity extends MvpActivity<ChangePassPresenter> implements ChangePassView {
    /**
     * Index of the message currently on screen; errors are always shown and removed from the front
     * of the list.
     */
    private static final int FIRST_ERROR = 0;
    private TransparentProgressDialog progressDialog;
    private TextInputEditText currentPass, newPass, confirmPass;
    private Menu mMenu;
    /**
     * Holds the list from the latest showErrorDialogs call, so the OK handler can remove the shown
     * entry and move on to the next.
     */
    private List<String> errors;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        initToolBar();

        currentPass = $(R.id.et_current_pass_view);
        newPass = $(R.id.et_new_pass_view);
        confirmPass = $(R.id.et_confirm_pass_view);

        // One watcher serves all three fields and rechecks every field on each change, so typing
        // in any one of them updates the icon for the whole form.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only emptiness is tested: a single character in each field turns the icon white,
                // and clearing any field turns it grey again.
                if (!currentPass.getText().toString().isEmpty() && !newPass.getText().toString().isEmpty() && !confirmPass.getText().toString().isEmpty()) {
                    setDoneIconColor(true);
                } else {
                    setDoneIconColor(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        currentPass.addTextChangedListener(watcher);
        newPass.addTextChangedListener(watcher);
        confirmPass.addTextChangedListener(watcher);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving its window, for example when
        // sessionExpired finishes the screen while progress is still up.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setDoneIconColor can tint item 0 later; until this runs, mMenu is null and tint
        // calls are skipped.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_change_pass, menu);
        setDoneIconColor(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the icon to grey on every resume, whatever the fields contain, until the next
        // text change tints it again.
        setDoneIconColor(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_check) {
            // Progress is shown before the call; the presenter's callbacks hide it. Only the tint
            // marks the form as complete, and the item itself is not disabled, so a tap sends the
            // fields as they are.
            showProgress(true);
            try {
                _presenter.changePasswordCall(currentPass.getText().toString(), newPass.getText().toString(), confirmPass.getText().toString());
            } catch (TokenExpiredException e) {
                // The exception is logged before the screen redirects to login; onDestroy then
                // closes the progress dialog that is still showing.
                Crashlytics.logException(e);
                sessionExpired();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected ChangePassPresenter getPresenter() {
        return ChangePassPresenter.getInstance();
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            // The dialog is created once on first use and reused by later calls.
            if (progressDialog == null) {
                progressDialog = new TransparentProgressDialog(this);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void showErrorDialogs(List<String> errors) {
        this.errors = errors;
        if (errors != null) {
            // With FIRST_ERROR at 0, this shows a dialog only for a non-empty list; a null or
            // empty list shows nothing.
            if (errors.size() > FIRST_ERROR) {
                showErrorMessage(errors.get(FIRST_ERROR));
            }
        }
    }

    @Override
    public void showErrorMessage(String message) {
        AlertDialog dialog;
        View alertLayout = View.inflate(this, R.layout.layout_alert_error, null);
        TextView alertTitle = $(alertLayout, R.id.alert_title);
        TextView alertMessage = $(alertLayout, R.id.message_alert);
        Button buttonOk = $(alertLayout, R.id.alertokb);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        // Not cancelable, so only the OK button closes the dialog and moves the error chain
        // forward.
        builder.setCancelable(false);
        if (message == null) {
            message = getString(R.string.error_network);
        }
        alertTitle.setText(R.string.activity_change_pass_error_title);
        alertMessage.setText(message);
        dialog = builder.create();
        dialog.show();
        // Removing the shown entry and calling showErrorDialogs again shows the errors one after
        // another. Example: ["a", "b"] shows "a"; OK leaves ["b"] and shows "b"; OK leaves [] and
        // stops.
        buttonOk.setOnClickListener(view -> {
            dialog.cancel();
            dialog.dismiss();
            errors.remove(FIRST_ERROR);
            showErrorDialogs(errors);
        });
    }

    @Override
    public void showError(String message) {
        if (message == null) {
            message = getString(R.string.error_network);
        }
        // A short toast, unlike the error dialogs, so it needs no tap to go away.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessageServerProblem() {
        showErrorMessage(getString(R.string.error_change_pass_server_side));
    }

    @Override
    public void showSuccessMessage() {
        AlertDialog dialog;
        View alertLayout = View.inflate(this, R.layout.layout_alert, null);
        TextView alertTitle = $(alertLayout, R.id.alert_title);
        TextView alertMessage = $(alertLayout, R.id.message_alert);
        Button buttonOk = $(alertLayout, R.id.alertokb);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        builder.setCancelable(false);
        alertTitle.setText(R.string.activity_change_pass_ok_title);
        alertMessage.setText(R.string.activity_change_pass_ok_message);
        dialog = builder.create();
        dialog.show();
        // Closing the success dialog also finishes the screen, returning to whatever started it.
        buttonOk.setOnClickListener(view -> {
            dialog.cancel();
            dialog.dismiss();
            finish();
        });
    }

    @Override
    public void sessionExpired() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The extra tells the login screen that it was opened because the session ended; finish()
        // keeps this screen off the back stack.
        intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
        startActivity(intent);
        finish();
    }

    private void initToolBar() {
        setSupportActionBar($(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.change_pass);
        }
    }

    /**
     * White marks a complete form and the deselected navigation color marks an incomplete one;
     * SRC_IN replaces the icon's own colors with that tint.
     */
    private void setDoneIconColor(boolean doneEnabled) {
        int color;

        if (doneEnabled) {
            color = getResources().getColor(R.color.white);
        } else {
            color = getResources().getColor(R.color.bottom_navigation_text_deselected);
        }
        if (mMenu != null) {
            // Assumes the done item is the first item in menu_change_pass.
            mMenu.getItem(0).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
