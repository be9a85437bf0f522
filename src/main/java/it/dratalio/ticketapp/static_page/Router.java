/*
 * Loads a server page, whose path comes from the link extra, into a WebView. The plain
 * WebViewClient keeps link taps inside the WebView instead of handing them to a browser.
 */
package it.dratalio.ticketapp.static_page;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

/**
 * Static page of the site (assistance, contacts, privacy ...): the page slug comes in the "link"
 * extra, e.g. "privacy", and the page is loaded from the server inside the app.
 */
public class Router extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        // The extra is appended after a slash to the server address, e.g. privacy gives the
        // address followed by /privacy.
        webView.loadUrl("https://" + Setup.getSetup().getServerAddress() + "/" + getIntent().getStringExtra("link"));
    }
}
