/*
 * Shows the location passed in as the double extras "LAT" and "LON" (0 when absent) by loading a
 * Google Maps query page in a WebView. onCreate sets up layout, JavaScript and zoom, builds the
 * URL and turns on offline storage through html5StoreCache before loading the page.
 */
package com.mivador.acsysmobile.activitybase;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.Logger;

public class ActivityBaseMapView extends AActivityBase {

    WebView webView = null;
    WebSettings webSettings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_mapview);

        webView = findViewById(R.id.webView);

        webSettings = webView.getSettings();

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);

        // Starts the page at 300 percent scale.
        webView.setInitialScale(300);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // false lets the WebView load the URL itself
            }
        });

        // LAT, LON
        double lat = getIntent().getDoubleExtra("LAT", 0);
        double lon = getIntent().getDoubleExtra("LON", 0);

        String googleMap = "https://www.google.com/maps?q=LAT,LON";

        googleMap = googleMap.replace("LAT", String.valueOf(lat)).replace("LON", String.valueOf(lon));

        Logger.writeToSDFile(googleMap);

        // Must run before loadUrl so that the storage settings and the chrome client apply to the
        // first page load.
        html5StoreCache();

        webView.loadUrl(googleMap);
    }

    private WebChromeClient m_chromeClient = new WebChromeClient() {
        // enlarge webview cache size
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice what the page asks for. For example, a 3 MB request raises the quota to
            // 6 MB.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }
    };

    // OFFLINE CACHE
    ///////////////////////////////////////////////////////////////
    private void html5StoreCache() {
        // getDir creates these private app directories if needed and returns their paths for the
        // WebView database and app cache.
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        String appCachePath = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();

        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databasePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);// 5MB
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webView.setWebChromeClient(m_chromeClient);
    }
}
