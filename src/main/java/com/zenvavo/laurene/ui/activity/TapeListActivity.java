/*
 * Reads the saved tape files, sorts them newest first and lists their titles; choosing a row loads
 * that file back into TapeActivity. getTapeFolder and TAPE_EXTENSION are shared with TapeActivity,
 * so both sides agree on where tapes live and how titles are cut from file names.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the tapes TapeActivity saved, newest first; the chosen one opens in TapeActivity.
 */
public class TapeListActivity extends BaseActivity {
    static final String TAPE_EXTENSION = ".html";

    private File[] tapes;

    /**
     * The folder in the app's storage that holds the saved tapes.
     */
    static File getTapeFolder(Context context) {
        File folder = new File(context.getFilesDir(), "tapes");
        // Creates the folder on first use; when it already exists mkdirs just returns false, which
        // is ignored.
        folder.mkdirs();
        return folder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tape_list);

        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_LOAD_TAPE_LIST);

        tapes = getTapeFolder(this).listFiles();
        // Comparing b to a sorts by descending modification time, so the newest save comes first.
        Arrays.sort(tapes, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // names stays parallel to tapes, so a list position indexes both.
        ArrayList<String> names = new ArrayList<>();
        for (File tape : tapes) {
            names.add(titleOf(tape));
        }

        ListView list = findViewById(R.id.tape_list);
        list.setEmptyView(findViewById(R.id.tape_list_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> openTape(tapes[position]));
    }

    private static String titleOf(File tape) {
        String name = tape.getName();
        // Drops the extension's five characters from the end, e.g. "Deck 2.html" gives "Deck 2".
        return name.substring(0, name.length() - TAPE_EXTENSION.length());
    }

    private void openTape(File tape) {
        try {
            Intent intent = new Intent(this, TapeActivity.class);
            intent.putExtra("HTML", new String(Files.readAllBytes(tape.toPath()), StandardCharsets.UTF_8));
            // The title comes from the file name, so it includes the save time; saving this tape
            // again adds another time to it.
            intent.putExtra("TITLE", titleOf(tape));
            startActivity(intent);
        } catch (IOException e) {
            Helper.showErrorAlert(this, e);
        }
    }
}
