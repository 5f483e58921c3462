/*
 * Hosts a web page selected by an integer action passed in the launch intent. The presenter maps
 * the action to a URL, a toolbar title and an optional token, then calls initWebView to load it.
 * The progress dialog opened by the presenter stays up until WebClient reports a finished page. An
 * expired token sends the user to login with the session-expired flag.
 */
package com.renladex.instafreebie.modules.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.model.TokenExpiredException;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.utils.TransparentProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends MvpActivity<WebPresenter> implements IWebView {

    private WebView webView;
    /**
     * Created lazily by showProgress and dismissed in onDestroy if still visible.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = $(R.id.webView);
        initToolBar();

        //getting bundle extra from intent
        if (getIntent() != null) {
            try {
                // A missing extra defaults to -1, which the presenter treats as unknown and
                // answers with an error dialog. The key must match the one the caller puts.
                _presenter.loadPage(getIntent().getIntExtra("WebView action", -1));
            } catch (TokenExpiredException e) {
                // Reached when reading the token for the claim page fails; this screen is replaced
                // by login.
                Crashlytics.logException(e);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra(LoginActivity.REQUEST_PARAM_SESSION_EXPIRED, true);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Dismisses a visible dialog first, so its window is not left attached to a destroyed
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up walks back through the WebView's page history before closing the screen.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected WebPresenter getPresenter() {
        return WebPresenter.getInstance();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(String url, String token) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Hides progress each time a page finishes. Later pages also call this, which is harmless
        // because hiding checks isShowing.
        webView.setWebViewClient(new WebClient(() -> showProgress(false)));

        // With a token, this request carries a Bearer Authorization header built from it; without
        // one, the URL loads plainly.
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    private void initToolBar() {
        // Only enables the up arrow here; the title is set later by the presenter through one of
        // the initToolbarTitle methods.
        setSupportActionBar($(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void initToolbarTitleForgotPass() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.forgot_password);
        }
    }

    @Override
    public void initToolbarTitleSignUp() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sign_up2);
        }
    }

    @Override
    public void initToolbarTitleClaim() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.claim_book);
        }
    }

    /**
     * Same lazy create-and-reuse logic as the terms screen; hiding is a no-op when no dialog is
     * showing.
     */
    @Override
    public void showProgress(boolean state) {
        if (state) {
            if (progressDialog == null) {
                progressDialog = new TransparentProgressDialog(this);
            }
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        View promptView = View.inflate(this, R.layout.layout_alert_error, null);
        TextView textView = $(promptView, R.id.message_alert);
        Button button = $(promptView, R.id.alertokb);

        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this);
        promptBuilder.setView(promptView);
        // Non-cancelable, so the OK button, which also finishes the activity, is the only way to
        // dismiss it.
        promptBuilder.setCancelable(false);

        // A null message falls back to the generic network error text.
        textView.setText(errorMessage != null ? errorMessage : getString(R.string.error_network));

        final AlertDialog errorAlertDialog = promptBuilder.create();
        errorAlertDialog.show();
        button.setOnClickListener(v -> {
            errorAlertDialog.cancel();
            errorAlertDialog.dismiss();
            finish();
        });
    }
}
