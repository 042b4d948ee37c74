/*
 * Displays one tape's HTML and offers two actions on it. The HTML and title read in onCreate are
 * kept in fields, and both click handlers use those same values: save writes the HTML bytes to a
 * new file in TapeListActivity's folder, and email sends them as the message body. Each action
 * logs its button press first.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the tape page of the "HTML" extra under the "TITLE" extra. Save keeps it in the app's
 * storage for TapeListActivity; Email hands it to a mail app.
 */
public class TapeActivity extends BaseActivity {
    private String html;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tape);

        html = getIntent().getStringExtra("HTML");
        title = getIntent().getStringExtra("TITLE");
        setTitle(title);

        ((WebView) findViewById(R.id.tape_page)).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        findViewById(R.id.tape_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.tape_email).setOnClickListener(this::onEmailClick);
    }

    /**
     * The file is named from the title and the time, so each save is kept apart.
     */
    private void onSaveClick(View view) {
        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_SAVE_TAPE);

        // Locale.US keeps the digits ASCII whatever the device language; the pattern gives the
        // time to the second.
        String time = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
        File file = new File(TapeListActivity.getTapeFolder(this), title + " " + time + TapeListActivity.TAPE_EXTENSION);
        // try-with-resources closes the stream on success and failure; the toast shows only after
        // the whole write returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8 here matches the decoding in TapeListActivity.openTape.
            out.write(html.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, R.string.tape_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Helper.showErrorAlert(this, e);
        }
    }

    private void onEmailClick(View view) {
        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_EMAIL_TAPE);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The HTML travels as the plain EXTRA_TEXT body; the chooser asks for the app every time.
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, html);
        startActivity(Intent.createChooser(intent, getString(R.string.tape_email)));
    }
}
