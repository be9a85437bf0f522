/*
 * Shows web content in a WebView with JavaScript and geolocation on and the cache bypassed: inline
 * HTML is loaded directly, while a link gets SDK and adv identifiers appended as query parameters
 * when the SDK is initialized. The web client toggles the progress bar around loads and errors,
 * and geolocation prompts are granted only to the origin of the content link kept in contentUri.
 */
package com.zenvebex.proximity.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

import java.nio.charset.StandardCharsets;

/**
 * This class implements an activity to show a web content (html or link)
 */
public class WebActivity extends ContentActivity {

    /**
     * Created with the activity and attached to the WebView in onContentCreate; their callbacks
     * use this activity's progressBar and contentUri.
     */
    protected WebClient webClient = new WebClient();
    protected ChromeClient chromeClient = new ChromeClient();
    private ProgressBar progressBar;
    /**
     * Set only in the link case, from the source before query parameters are added; scheme and
     * authority are the same either way.
     */
    private Uri contentUri;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onContentCreate(final Adv adv, final Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_web);

        progressBar = findViewById(R.id.com_zenvebex_activity_web_progressbar);

        WebView webView = findViewById(R.id.com_zenvebex_activity_web_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // LOAD_NO_CACHE fetches from the network each time instead of reusing cached responses.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        // Types other than HTML and link load nothing, leaving the WebView blank.
        switch (content.getType()) {
            case Content.TYPE_HTML:
                // Inline markup has no content origin, so isContentOrigin is always false for it.
                // It goes as base64, as a data URL would cut raw markup at '#' and decode '%'.
                webView.loadData(Base64.encodeToString(content.getSource().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                break;
            case Content.TYPE_LINK:
                contentUri = Uri.parse(content.getSource());
                Uri.Builder builder = contentUri.buildUpon();
                // Without an initialized SDK the link loads as given; otherwise
                // appendQueryParameter encodes each value and adds it after any existing query, so
                // a source ending in ?a=1 keeps a=1 and gains jta, jti and the rest after it.
                if (ProximitySDK.isInitialized()) {
                    ProximitySDK instance = ProximitySDK.getInstance();
                    builder.appendQueryParameter("jta", instance.getApiKey());
                    builder.appendQueryParameter("jti", instance.getAdvertisingIdentifier());
                    builder.appendQueryParameter("jtu", instance.getInstallationId());
                    builder.appendQueryParameter("jtc", adv.getCampaignId());
                    builder.appendQueryParameter("jtr", adv.getRuleId());
                    builder.appendQueryParameter("jtp", adv.getEvent().getPlaceId());
                    builder.appendQueryParameter("jto", content.getId());
                }
                webView.loadUrl(builder.toString());
                break;
        }
    }

    private boolean isContentOrigin(String origin) {
        // No content link or no origin means permission is refused.
        if (contentUri == null || origin == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        String scheme = contentUri.getScheme();
        String authority = contentUri.getAuthority();
        // Scheme and authority are compared case-insensitively, and authority includes any port:
        // an origin with the same host but port 8443, when the link has none, does not match.
        return scheme != null && scheme.equalsIgnoreCase(originUri.getScheme())
                && authority != null && authority.equalsIgnoreCase(originUri.getAuthority());
    }

    protected class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 23 overload fires for subresource errors too, so any failed resource hides
            // the progress bar.
            super.onReceivedError(view, request, error);
            progressBar.setVisibility(View.GONE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older devices report errors through this deprecated overload instead, so both hide
            // the bar.
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
        }
    }

    protected class ChromeClient extends WebChromeClient {

        /** Allow location for the origin of the content link */

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation only to the content link's origin; retain is false, so the
            // decision is not remembered and the prompt runs again on the next request.
            callback.invoke(origin, isContentOrigin(origin), false);
        }
    }
}
