/*
 * Shows a full-height bottom sheet with an important notice, which opens either a note or the
 * add-note dialog when the user taps Continue. newInstance stores one flag in the arguments, and
 * isOpenNote reads it back to choose which of two events to post on the activity-scoped
 * NotesViewModel. While the fragment is started, back presses are swallowed and any drag is forced
 * back to expanded, so Continue is the only way out. onStart adds a back callback and a sheet
 * callback each time, and onStop removes them. The notice text gets a heavy font applied to one
 * keyword.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogGoogleDriveBinding
import calculated.mobile.notes.shared.dataStore.cache.PreferencesManager
import calculated.mobile.notes.shared.utils.FontSpan
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class GoogleDriveDialogFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * The flag is stored under "open_note", the same key isOpenNote reads.
         */
        fun newInstance(openNote: Boolean) = GoogleDriveDialogFragment().apply {
            arguments = bundleOf("open_note" to openNote)
        }
    }

    private var binding: DialogGoogleDriveBinding? = null

    private val isOpenNote: Boolean by lazy {
        // Falls back to false when there are no arguments or the key is absent.
        arguments?.getBoolean("open_note", false) ?: false
    }

    /**
     * Activity-scoped, so the factory runs only when the activity has no NotesViewModel yet, and
     * events posted here reach other screens that share the activity.
     */
    private val viewModel: NotesViewModel by activityViewModels {
        viewModelFactory {
            initializer {
                GoogleDriveViewModelInitializer(this@GoogleDriveDialogFragment).createViewModel(
                    this
                )
            }
        }
    }

    /** What onStart adds, kept so that onStop takes it off again. */
    private var backCallback: OnBackPressedCallback? = null
    private var sheetCallback: BottomSheetBehavior.BottomSheetCallback? = null

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogGoogleDriveBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the notice is marked as shown even if the user never taps
        // Continue.
        PreferencesManager.setShownImportant(requireContext(), true)
    }

    override fun onStart() {
        super.onStart()
        // An enabled empty callback consumes each back press while the fragment is started, so
        // back does not close the sheet.
        backCallback = (dialog as? BottomSheetDialog)?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) {
            // No-op: back presses are swallowed
        }

        // This cast requires the dialog to be a BottomSheetDialog.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val behavior = bottomSheetDialog.behavior

        // Keep the sheet expanded
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(sheet: View, newState: Int) {
                if (newState != BottomSheetBehavior.STATE_EXPANDED) {
                    // Any other state, such as dragging, collapsed or hidden, is pushed back to
                    // expanded, so swiping down only snaps the sheet back.
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(sheet: View, slideOffset: Float) {
            }
        }.also { sheetCallback = it })

        val bottomSheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        // Sets the sheet height to the full display height in pixels; this is skipped if the sheet
        // view is not found.
        bottomSheet.layoutParams.height = Resources.getSystem().displayMetrics.heightPixels
    }

    override fun onStop() {
        // Removing both callbacks here means each onStart adds exactly one of each, so they do not
        // pile up after a stop and restart.
        backCallback?.remove()
        sheetCallback?.let { (dialog as? BottomSheetDialog)?.behavior?.removeBottomSheetCallback(it) }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (dialog as? BottomSheetDialog)?.behavior?.apply {
            isFitToContents = true
            // With skipCollapsed set, hiding would skip the collapsed state; the state is still
            // forced to expanded below and by onStart's callback.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        configureWindow()
        showImportantDescription()
        setupContinueButton()
    }

    private fun configureWindow() {
        dialog?.apply {
            // A transparent window background leaves only the sheet's own layout drawn.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun setupContinueButton() {
        binding?.continueButton?.setOnClickListener {
            // The flag decides which event fires; dismissNow removes the sheet at once instead of
            // waiting for a later fragment transaction.
            if (isOpenNote) {
                viewModel.openAddNoteLiveData.value = Unit
            } else {
                viewModel.openAddNoteDialogLiveData.value = Unit
            }
            dismissNow()
        }
    }

    private fun showImportantDescription() {
        val desc = getString(R.string.desc_important)
        val spannable = SpannableString(desc)
        val keyword = "google drive"
        // Case-insensitive search, e.g. for "Back up to Google Drive now" start is 11 and end is
        // 11 + 12 = 23.
        val start = desc.indexOf(keyword, ignoreCase = true)
        // If the keyword is missing, the description view keeps its text from the layout.
        if (start == -1) return
        val end = start + keyword.length

        spannable.setSpan(
            FontSpan(ResourcesCompat.getFont(requireContext(), R.font.avenir_heavy)),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        binding?.descDialog?.text = spannable
    }
}
