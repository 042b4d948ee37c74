/*
 * Creates the notes view model for this activity, closes the activity when the model signals it,
 * and places the notes fragment on first creation. The view model wraps a FilesRepository over the
 * notes database's files DAO.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import calculated.mobile.notes.shared.dataStore.local.AppDB;
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository;
import calculated.mobile.notes.views.notes.fragments.NotesFragment;
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel;

/**
 * Hosts the notes screen. NotesFragment sits in the content view, the container whose id the
 * note editor replaces it in. Back at the notes root closes this screen.
 */
public class NotesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same activity-scoped view model the notes fragments and dialogs use.
        NotesViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // The factory runs only when this activity has no stored NotesViewModel, so a
                // rotation reuses the existing one rather than building a new repository.
                return (T) new NotesViewModel(new FilesRepository(AppDB.Companion.getDB(NotesActivity.this).filesDao()));
            }
        }).get(NotesViewModel.class);
        viewModel.getCloseNotesLiveData().observe(this, unit -> {
            // Only a non-null value closes the screen; the observer is tied to this activity's
            // lifecycle and stops with it.
            if (unit != null) {
                finish();
            }
        });
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // replace on the content root puts NotesFragment in place of whatever is there.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NotesFragment())
                    .commit();
        }
    }
}
