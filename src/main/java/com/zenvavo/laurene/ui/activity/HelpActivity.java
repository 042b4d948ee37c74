/*
 * Picks one target from the launching intent's extras and either passes it on or shows it in a
 * WebView. A video URL leaves this screen at once; any other URL, or a help asset page built from
 * FILE_NAME, loads in the page view.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * Shows the "URL" extra, or the help page of the "FILE_NAME" extra (a page in assets/help/), or
 * without either the help start page. A URL marked "IS_VIDEO" is handed to an app that plays it.
 */
public class HelpActivity extends BaseActivity {
    private static final String HELP_FOLDER = "file:///android_asset/help/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("URL");
        // The video check runs before any layout is set, and finish removes this empty screen so
        // Back returns to the caller.
        if (url != null && getIntent().getBooleanExtra("IS_VIDEO", false)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            finish();
            return;
        }

        if (url == null) {
            String fileName = getIntent().getStringExtra("FILE_NAME");
            // URL wins over FILE_NAME; for example FILE_NAME "trig.html" loads that file from the
            // assets help folder, and with no extras index.html loads.
            url = HELP_FOLDER + (fileName != null ? fileName : "index.html");
        }

        setContentView(R.layout.activity_help);
        WebView page = findViewById(R.id.help_page);
        // Links keep to this screen.
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(url);
    }
}
