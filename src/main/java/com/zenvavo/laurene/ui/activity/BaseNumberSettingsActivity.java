/*
 * Titles every number-editing screen with the TITLE extra of its starting intent, after the base
 * setup in super.onCreate; subclasses add the editor itself.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;

import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * The base of the number editor. The screen is titled with the preference it edits, which
 * SettingsActivity passes as the "TITLE" extra.
 */
public abstract class BaseNumberSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getCharSequenceExtra("TITLE"));
    }
}
