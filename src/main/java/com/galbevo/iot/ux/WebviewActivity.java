/*
 * Shows a web page full-screen: a new WebView becomes the content view, the "title" extra becomes
 * the title, and the "url" extra is loaded only when present.
 */
package com.galbevo.iot.ux;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of extra "url" under the title of extra "title".
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        setTitle(getIntent().getStringExtra("title"));
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
