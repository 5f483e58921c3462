/*
 * Shows one reader's tutorial page from the app assets in a WebView, titled with the reader's
 * name. An "Open in" button closes the dialog and asks the callback to fetch the book for that
 * reader. The claim id arrives as a string and is passed on unchanged.
 */
package com.renladex.instafreebie.modules.bookdetails;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.renladex.instafreebie.R;

class ReaderTutorialDialog extends Dialog {

    private ReaderInfo reader;
    private String claimId;
    private BookDetailsMvpPresenter.DialogDownloadCallback downloadCallback;
    private String bookTitle;

    ReaderTutorialDialog(Context context, BookDetailsMvpPresenter.DialogDownloadCallback downloadCallback, ReaderInfo reader, String claimId, String bookTitle) {
        super(context);
        this.reader = reader;
        this.downloadCallback = downloadCallback;
        this.claimId = claimId;
        this.bookTitle = bookTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_webview_alert);

        findViewById(R.id.close_img).setOnClickListener(v -> cancel());

        WebView webView = findViewById(R.id.tutorial_webview);
        TextView title = findViewById(R.id.title_text);
        Button openInButton = findViewById(R.id.open_in_button);

        title.setText(reader.appName);
        // The label is built from a literal format string plus appName, not from string resources.
        openInButton.setText(String.format("Open in %s", reader.appName));

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // LOAD_NO_CACHE makes the WebView load the page from its source every time instead of from
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(reader.assetPath);

        openInButton.setOnClickListener(v -> {
            // The dialog closes before the callback runs.
            cancel();
            downloadCallback.downloadBookFromDialog(reader, bookTitle, claimId);
        });
    }
}
