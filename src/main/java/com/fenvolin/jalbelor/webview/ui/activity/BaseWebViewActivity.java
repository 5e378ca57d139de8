/*
 * Builds its whole screen from one WebView made in code, takes the title from the "title" extra
 * and loads the "url" extra; with no url the view stays blank.
 */
package com.fenvolin.jalbelor.webview.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the "url" extra, titled by the "title" extra.
 */
public class BaseWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
