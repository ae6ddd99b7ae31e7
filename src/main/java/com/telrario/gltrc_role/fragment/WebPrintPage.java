/*
 * Activity whose whole content is a WebView built in code. It loads the url extra after passing it
 * through RequestManager.rewriteUrl, so when backend_url is set the page comes from that base with
 * the same path and query.
 */
package com.telrario.gltrc_role.fragment;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import util.RequestManager;

/**
 * Shows the web page given in the "url" extra, such as the price list, the queue instructions or
 * a print page.
 */
public class WebPrintPage extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // With a WebViewClient set, links tapped in the page load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(RequestManager.rewriteUrl(this, getIntent().getStringExtra("url")));
    }
}
