/*
 * Walks a list of page URLs in one WebView, with pageIndex as the only state. onCreate loads the
 * list and shows page 0; each button press either advances the index and redraws through showPage
 * or ends the screen with RESULT_OK.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

import java.util.ArrayList;

/**
 * Shows the page URLs of WELCOME_PAGES one after another under WELCOME_TITLE. The button moves to
 * the next page and, on the last one, closes the screen.
 */
public class NotificationActivity extends BaseActivity {
    private ArrayList<String> pages;
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        pages = getIntent().getStringArrayListExtra("WELCOME_PAGES");
        ((TextView) findViewById(R.id.notification_title)).setText(getIntent().getStringExtra("WELCOME_TITLE"));
        findViewById(R.id.notification_next).setOnClickListener(this::onNextClick);

        showPage();
    }

    private void onNextClick(View view) {
        // With three pages, presses at index 0 and 1 advance; the press at index 2 closes.
        if (pageIndex + 1 < pages.size()) {
            pageIndex++;
            showPage();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showPage() {
        ((WebView) findViewById(R.id.notification_page)).loadUrl(pages.get(pageIndex));
        ((Button) findViewById(R.id.notification_next)).setText(pageIndex + 1 < pages.size() ? R.string.notification_next_button : R.string.notification_close_button);
    }
}
