/*
 * Shows the saved active host in a WebView with JavaScript on and keeps the screen awake. Idle
 * dimming is started from BaseActivity, as on the main screen.
 */
package com.braratra.tabletmenuiopos;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braratra.tabletmenuiopos.utils.PrefUtils;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The screen stays on while the menu is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages the menu links to open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // An empty string is loaded if no host was ever saved by activation.
        webView.loadUrl(new PrefUtils().getActiveHost(this));

        initDimHander();
    }
}
