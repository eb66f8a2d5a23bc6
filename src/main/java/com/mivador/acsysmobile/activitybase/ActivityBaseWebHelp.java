/*
 * Loads the help string into the WebView as a small HTML page.
 */
package com.mivador.acsysmobile.activitybase;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;

/**
 * The help text of the site access screen in a WebView.
 */
public class ActivityBaseWebHelp extends AActivityBase {

    WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webhelp);
        setTitle(getString(R.string.label_help));
        webView = findViewById(R.id.webView);
        // Encoding comes first so markup characters show literally; only then are newlines turned
        // into <br>, which encoding would otherwise escape, since HTML collapses plain line
        // breaks.
        String html = "<html><body><p>"
                + TextUtils.htmlEncode(getString(R.string.label_help_text)).replace("\n", "<br>")
                + "</p></body></html>";
        webView.loadData(html, "text/html", "UTF-8");
    }
}
