/*
 * Asks the user to confirm discarding unsaved changes and reports the choice through a
 * NotesViewModel shared at activity scope. When the view is created, it starts observing
 * deletableFileModelLiveData. Then, if a note id was given, it asks the view model for that note's
 * file model and keeps the first non-null result. Discard dismisses the dialog and posts Unit on
 * discardChangesLiveData for whatever observes the shared model, while cancel only dismisses.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogDiscardChangesBinding
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

class DiscardChangesDialogFragment : DialogFragment() {
    private var binding: DialogDiscardChangesBinding? = null

    private var fileModel: FileModel? = null

    /**
     * Null when the key is missing or its value is null, as for a new note passed to newInstance.
     */
    @Suppress("DEPRECATION")
    private val noteId: Long? by lazy {
        arguments?.get("noteId") as Long?
    }

    private val name: String by lazy {
        arguments?.getString("name") ?: ""
    }

    /**
     * activityViewModels returns the instance already held in the activity's store, so this
     * factory runs only when that store does not yet contain a NotesViewModel.
     */
    private val viewModel: NotesViewModel by activityViewModels {
        viewModelFactory {
            initializer {
                DiscardChangesViewModelInitializer(this@DiscardChangesDialogFragment).createViewModel(this)
            }
        }
    }

    // Inflate the layout for the dialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.binding = DialogDiscardChangesBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialogWindow()
        setupListeners()
        observeDeletableFile()

        noteId?.let { viewModel.getDeletableFileModel(it) }

        binding?.descDialog?.text = getString(R.string.desc_discard_note)
    }

    private fun configureDialogWindow() {
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun setupListeners() {
        binding?.apply {
            cancelButton.setOnClickListener(::onCancelClicked)
            discardButton.setOnClickListener(::onDiscardClicked)
        }
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onDiscardClicked(view: View) {
        dismiss()
        // postValue delivers the signal on the main thread after this handler returns, so
        // observers receive it while the dialog is already dismissing.
        viewModel.discardChangesLiveData.postValue(Unit)
    }

    private fun observeDeletableFile() {
        viewModel.deletableFileModelLiveData.observe(viewLifecycleOwner) { fileEntity ->
            fileEntity?.let {
                fileModel = it
                // The LiveData lives in the activity-scoped model, so it is reset after the value
                // is taken; otherwise a later observer would get this stale file model as soon as
                // it subscribed. The null this sets reaches the observer again, and the let skips
                // it.
                viewModel.deletableFileModelLiveData.value = null
            }
        }
    }

    companion object {
        fun newInstance(noteId: Long?, name: String? = null): DiscardChangesDialogFragment {
            val fragment = DiscardChangesDialogFragment()
            // A null noteId is stored as a null entry, which the noteId property reads back as
            // null, so no file model is requested.
            fragment.arguments = bundleOf("noteId" to noteId, "name" to name)
            return fragment
        }
    }
}
