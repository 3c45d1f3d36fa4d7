/*
 * Shows the page given in the "url" extra inside a WebView with JavaScript and zoom enabled, and
 * keeps link navigation inside that view. When a page whose URL contains one of two logout paths
 * starts loading, the activity stops the load. It then returns RESULT_OK with the M2BlueTimeout
 * extra set to eTicket or eSession and finishes, so the caller learns which timeout occurred.
 */
package com.lorrora.m2mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class M2BlueWebViewActivity extends Activity
{
    WebView simpleWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2blue_webview);

        // Stays empty when the intent has no extras.
        String url = "";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null)
        {
            url = extras.getString("url");
        }

        simpleWebView = (WebView) findViewById(R.id.simpleWebView);

        openM2Blue(url);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void openM2Blue(String url)
    {
        simpleWebView.setWebViewClient(new MyWebViewClient());

        simpleWebView.getSettings().setJavaScriptEnabled(true);
        simpleWebView.getSettings().setSupportZoom(true);
        simpleWebView.getSettings().setBuiltInZoomControls(true);

        simpleWebView.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Loading the URL here and returning true keeps every clicked link in this view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            String sessionTimeoutURL = "/Logout/MobileIndex";
            String ticketTimeoutURL = "/Logout/MobileTicket";

            // The match is case-insensitive and by substring, so for example
            // ".../logout/MOBILEINDEX?x=1" counts as a session timeout.
            boolean bSessionTimeout = url.toLowerCase().contains(sessionTimeoutURL.toLowerCase());
            boolean bTicketTimeout = url.toLowerCase().contains(ticketTimeoutURL.toLowerCase());

            if (bSessionTimeout || bTicketTimeout)
            {
                view.stopLoading();
                Intent result = new Intent();
                // If both paths match, the ticket timeout wins.
                result.putExtra(M2BlueTimeout.M2BlueTimeout, bTicketTimeout ? M2BlueTimeout.eTicket : M2BlueTimeout.eSession);
                setResult(RESULT_OK, result );
                finish();
            }
        }
    }
}
