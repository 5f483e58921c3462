/*
 * Shows the terms screen. onCreate sets up the toolbar and text view, then asks the presenter for
 * the terms. The presenter calls back through TermsView, first to show progress and then to
 * deliver either the text or one of three errors. Each error ends in a non-cancelable dialog whose
 * OK button closes the screen.
 */
package com.renladex.instafreebie.modules.termsandconditions;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.base.MvpActivity;
import com.renladex.instafreebie.utils.TransparentProgressDialog;

public class TermsActivity extends MvpActivity<TermsPresenter> implements TermsView {

    private TransparentProgressDialog progressDialog;
    /**
     * Target for the downloaded terms text; it must be bound before the presenter is asked to
     * load.
     */
    private TextView textLastRevised;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);

        textLastRevised = $(R.id.text_last_revised);
        initToolBar();
        // Called last, so the view fields exist by the time the asynchronous callbacks use them.
        _presenter.getTerms();
    }

    @Override
    public void showResult(Spanned result) {
        // toString discards the spans produced by the HTML parse, so only plain text is shown.
        textLastRevised.setText(result.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected TermsPresenter getPresenter() {
        // Returns a new presenter on every call.
        return TermsPresenter.getInstance();
    }

    @Override
    public void showProgress(boolean state) {
        // The dialog is built lazily once and reused. Hiding only acts if it exists and is
        // showing, so repeated or early false calls do nothing.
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
    public void showErrorEmptyResult() {
        showErrorMessage(getString(R.string.error_empty_result));
    }

    @Override
    public void showErrorServerBadResponse() {
        showErrorMessage(getString(R.string.error_bad_response));
    }

    @Override
    public void errorCantParseHtmlResponse() {
        // A body-read failure is shown with the same bad-response text as a network failure.
        showErrorMessage(getString(R.string.error_bad_response));
    }

    @Override
    public void showErrorMessage(String message) {
        View promptView = View.inflate(this, R.layout.layout_alert_error, null);
        TextView textView = $(promptView, R.id.message_alert);
        Button button = $(promptView, R.id.alertokb);

        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this);
        promptBuilder.setView(promptView);
        promptBuilder.setCancelable(false);

        // A null message falls back to the generic network error text.
        textView.setText(message != null ? message : getString(R.string.error_network));

        final AlertDialog errorAlertDialog = promptBuilder.create();
        errorAlertDialog.show();
        // The dialog is not cancelable, so this button is the only way out, and it also finishes
        // the activity.
        button.setOnClickListener(v -> {
            errorAlertDialog.cancel();
            errorAlertDialog.dismiss();
            finish();
        });
    }

    private void initToolBar() {
        // Up navigation and the terms title are set only when the support action bar exists.
        setSupportActionBar($(R.id.my_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.tc_title);
        }
    }
}
