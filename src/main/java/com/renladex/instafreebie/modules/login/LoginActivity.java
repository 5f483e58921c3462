/*
 * Shows the login form: email, password and a terms checkbox, with links to the terms, password
 * reset and registration screens. Login, from the button or the keyboard's Go action, reaches the
 * presenter only once the terms box is ticked. The presenter then drives the progress dialog and
 * error dialogs, and on success calls onLoggedIn, which replaces the whole task with the books
 * list. Form values survive recreation through the saved-instance bundle. On creation the
 * presenter ensures a UUID exists and may prefill the password with a stored app id, and storage
 * permissions are requested if either one is missing.
 */
package com.renladex.instafreebie.modules.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.modules.termsandconditions.TermsActivity;
import com.renladex.instafreebie.modules.web.WebActivity;
import com.renladex.instafreebie.utils.TransparentProgressDialog;

public class LoginActivity extends MvpActivity<LoginMvpPresenter> implements LoginMvpView {

    /**
     * When this extra is true, a short toast reports the expired session as the screen opens.
     */
    public static final String REQUEST_PARAM_SESSION_EXPIRED = "rq_session_expired";
    public static final String INSTANCE_CHECK_TERMS = "check_terms_status";
    public static final String INSTANCE_INPUT_PASS = "input_password_field";
    public static final String INSTANCE_INPUT_EMAIL = "input_email_field";

    private TextInputEditText passwordEditText;
    private TextInputEditText emailEditText;
    private CheckBox termsCheckbox;
    private TransparentProgressDialog progressDialog;

    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 23442;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getIntent().getBooleanExtra(REQUEST_PARAM_SESSION_EXPIRED, false)) {
            Toast.makeText(this, R.string.error_session_expired, Toast.LENGTH_SHORT).show();
        }

        passwordEditText = $(R.id.code_edit);
        emailEditText = $(R.id.email_edit);
        termsCheckbox = $(R.id.checkBox);

        // mutate gives each field its own drawable state, so the white tint does not spread to
        // other views sharing the same background.
        passwordEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        emailEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Returning false lets the default editor-action handling continue after login is started.
        passwordEditText.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                login();
            }
            return false;
        });

        // Restores the values written in onSaveInstanceState under the same keys. The email was
        // trimmed when saved.
        if (savedInstanceState != null) {
            emailEditText.setText(savedInstanceState.getString(INSTANCE_INPUT_EMAIL));
            passwordEditText.setText(savedInstanceState.getString(INSTANCE_INPUT_PASS));
            termsCheckbox.setChecked(savedInstanceState.getBoolean(INSTANCE_CHECK_TERMS));
        }

        $(R.id.loginButton).setOnClickListener(view -> {
            login();
        });

        $(R.id.editText2).setOnClickListener(view -> {
            startActivity(new Intent(this, TermsActivity.class));
        });

        $(R.id.forgotPass).setOnClickListener(view -> {
            openWebActivity(0);
        });

        $(R.id.register).setOnClickListener(view -> {
            openWebActivity(1);
        });

        // checkAppId runs after the saved state is restored, so a stored app id replaces any
        // restored password.
        _presenter.setUUID();
        _presenter.checkAppId();
        checkPermissionsForReader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the email is trimmed; the password is saved verbatim, so spaces in it are kept.
        outState.putString(INSTANCE_INPUT_EMAIL, emailEditText.getText().toString().trim());
        outState.putString(INSTANCE_INPUT_PASS, passwordEditText.getText().toString());
        outState.putBoolean(INSTANCE_CHECK_TERMS, termsCheckbox.isChecked());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving its activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected @NonNull LoginMvpPresenter getPresenter() {
        // getInstance constructs a new presenter on every call.
        return LoginMvpPresenter.getInstance();
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            // The dialog is created on the first show and reused for later ones.
            if (progressDialog == null) {
                progressDialog = new TransparentProgressDialog(this);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onLoggedIn() {
        Intent intent = new Intent(this, BooksListActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing task, so Back from the books list cannot
        // return to login; finish ends this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showErrorMessage(String message) {
        final View alertLayout = View.inflate(this, R.layout.layout_alert_error, null);
        TextView messageTextView = alertLayout.findViewById(R.id.message_alert);
        Button okButton = alertLayout.findViewById(R.id.alertokb);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        // The dialog cannot be cancelled, so only the OK button closes it.
        builder.setCancelable(false);

        // The presenter passes null when the error carries no message, and that case shows the
        // generic network error.
        if (message == null) {
            message = getString(R.string.error_network);
        }

        messageTextView.setText(message);

        AlertDialog alert = builder.create();
        alert.show();

        okButton.setOnClickListener(view -> {
            alert.cancel();
            alert.dismiss();
        });
    }


    @Override
    public void setPasswordText(String code) {
        passwordEditText.setText(code);
    }

    /**
     * The terms checkbox is the only check; empty email or password go to the presenter unchanged.
     * An error of 0 means none was found, since string resource ids are nonzero.
     */
    public void login() {
        final String password = passwordEditText.getText().toString();
        final String email = emailEditText.getText().toString();
        int error = 0;
        if (!termsCheckbox.isChecked()) {
            error = R.string.message_agree_terms;
        }

        if (error != 0) {
            showErrorMessage(getString(error));
        } else {
            _presenter.authorization(email, password);
        }
    }


    /**
     * The action value goes under the "WebView action" key; the forgot-password link passes 0 and
     * register passes 1.
     */
    private void openWebActivity(int action) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("WebView action", action);
        startActivity(intent);
    }


    /**
     * Both storage permissions must be granted for this to be true.
     */
    private boolean checkAllPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermissionsForReader() {
        if (!checkAllPermissions()) {
            requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        }
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

}
