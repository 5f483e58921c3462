/*
 * A WebViewClient that notifies a callback when each page finishes loading and lets the WebView
 * load every link itself.
 */
package com.renladex.instafreebie.modules.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebClient extends WebViewClient {

    /**
     * Must be non-null; onPageFinished calls it without a check.
     */
    private WebCallbacks listener;

    public WebClient(WebCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished page, including redirects and later navigations, not just the
        // first load.
        listener.onFinished();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps each navigation inside this WebView instead of handing the URL to
        // another app.
        return false;
    }

    interface WebCallbacks {

        void onFinished();
    }
}
