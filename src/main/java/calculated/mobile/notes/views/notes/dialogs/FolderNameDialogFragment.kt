/*
 * Asks for another name when a move clashes with an existing name at its destination. When the
 * view is created, it reads the pending MoveRequest from unableToMoveLiveData once and prefills
 * that name. Save posts a new MoveRequest on continueMoveLiveData, carrying the typed name and the
 * same destination. Cancel clears the note's move state and posts cancelMoveLiveData. Both first
 * clear the pending request and dismiss through close.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogFolderNameBinding
import calculated.mobile.notes.model.MoveRequest
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

/**
 * Shown when the move's destination already holds an item of that name: Save finishes the move
 * under the typed name, Cancel cancels the move. The request is cleared when the dialog closes.
 */
class FolderNameDialogFragment : DialogFragment() {
    private var binding: DialogFolderNameBinding? = null

    private val viewModel by activityViewModels<NotesViewModel> {
        viewModelFactory {
            addInitializer(NotesViewModel::class) {
                FolderNameViewModelInitializer(this@FolderNameDialogFragment).createViewModel(this)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogFolderNameBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back and a tap outside are disabled, so the dialog closes only through Save or Cancel.
        isCancelable = false
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The value is read once, not observed. A null request shows an empty name and gives a
        // null destination.
        val request = viewModel.unableToMoveLiveData.value
        binding?.descDialog?.text = getString(R.string.desc_folder_name, request?.newName.orEmpty())
        binding?.edtName?.setText(request?.newName)
        binding?.cancelButton?.setOnClickListener {
            close()
            viewModel.moveModeFromNote = null
            viewModel.cancelMoveLiveData.value = Unit
        }
        binding?.saveButton?.setOnClickListener {
            val name = binding?.edtName?.text?.toString()?.trim().orEmpty()
            // Blank input such as "   " trims to "", so the dialog stays open.
            if (name.isEmpty()) return@setOnClickListener
            close()
            // A name that clashes again posts a new request, and so a new dialog.
            viewModel.continueMoveLiveData.value = MoveRequest(name, request?.parent)
        }
    }

    private fun close() {
        // Cleared before dismissing, so the handled request is not left for a later dialog to
        // read.
        viewModel.unableToMoveLiveData.value = null
        dismiss()
    }
}
