/*
 * Collects a two-factor code one digit per field and submits it in one of three modes chosen by a
 * launch extra: linking the code, deleting it, or signing in with the passed email and password.
 * Each field's text watcher asks the 2FA composite to classify its text. A valid digit moves focus
 * to the next field, and a valid paste fills every field. Both paths submit through confirmEntry
 * once the code is complete. The isConfirming flag mutes the watchers and blocks repeat submits
 * while a request is pending, and lastFilledIndex lets the delete key step back one field at a
 * time.
 */
package casa.keys.vault.activity

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import casa.keys.vault.R
import casa.keys.vault.model.OTPCode
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ConfirmTwoFACodeAction
import casa.keys.vault.redux.impl.action.DeleteTwoFACodeAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.redux.impl.composite.TwoFaComposite
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.twoFaComposite
import casa.keys.vault.util.inject
import casa.keys.vault.view.AppButton
import com.github.browep.dsdi.DependencySupplier
import org.jetbrains.anko.browse
import casa.keys.vault.REQUEST_CODE_DEFAULT

@DependencySupplier.HasInjectees
class TwoFAConfirmationActivity : LoginBaseActivity() {

    private lateinit var loadingIndicator: ProgressBar
    private lateinit var errorLayout: View
    private lateinit var entryFields: List<EditText>
    private lateinit var imm: InputMethodManager
    /**
     * Read lazily from the extras; null or any value other than TWO_FA_LINK or TWO_FA_DELETE
     * selects the sign-in mode.
     */
    private val launchedFrom: String? by lazy { intent.extras?.get(TWO_FA_FROM) as String? }

    /**
     * Set when a code is submitted and cleared by a result or by handleInvalidCode; while it is
     * true, the watchers ignore text changes and confirmEntry sends nothing.
     */
    private var isConfirming = false

    private var lastFilledIndex = -1

    /**
     * TWO_FA_FROM names the extra that holds the mode, TWO_FA_LINK and TWO_FA_DELETE are its
     * values, and TWO_FA_EMAIL and TWO_FA_PASS name the credential extras.
     */
    companion object {
        const val TWO_FA_FROM = "twofafrom"
        const val TWO_FA_EMAIL = "twofaemail"
        const val TWO_FA_PASS = "twofapass"
        const val TWO_FA_LINK = "twofalink"
        const val TWO_FA_DELETE = "twofadelete"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_two_fa_confirmation)
        inject()
        setupActionBarArrowOnlyNoTitle()

        // Missing credential extras become empty strings rather than null.
        enteredEmail = intent.extras?.get(TWO_FA_EMAIL) as String? ?: ""
        enteredPassword = intent.extras?.get(TWO_FA_PASS) as String? ?: ""

        loadingIndicator = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)

        findViewById<TextView>(R.id.tv_title).text =
                if(launchedFrom == TWO_FA_DELETE) {
                    getString(R.string.two_fa_delete_code_confirmation_title)
                }else {
                    getString(R.string.two_fa_confirmation_title)
                }

        findViewById<AppButton>(R.id.btn_help).apply {
            // The help button shows only in sign-in mode.
            visibility = if(launchedFrom == TWO_FA_LINK || launchedFrom == TWO_FA_DELETE) {View.GONE} else {View.VISIBLE}
            setOnClickListener {
                browse("https://support.example/meetings/client-service/disabling-2fa-")
            }
        }

        findViewById<TextView>(R.id.tv_subtitle).text =
                when {
                    launchedFrom == TWO_FA_LINK -> {
                        getString(R.string.two_fa_link_confirmation_subtitle)
                    }
                    launchedFrom == TWO_FA_DELETE -> {
                        getString(R.string.two_fa_delete_code_confirmation_subtitle)
                    }
                    else -> {
                        getString(R.string.two_fa_confirmation_subtitle)
                    }
                }

        findViewById<AppButton>(R.id.btn_paste).setOnClickListener {
            val clipboardContent = getCodeFromClipboard()
            // The paste button acts only on clipboard text of exactly six characters; each
            // character written then runs its field's watcher, which decides whether to advance or
            // submit.
            if(clipboardContent != null && clipboardContent.length == 6) {
                handlePasteCode(getCodeFromClipboard() ?: "")
            }
        }

        imm = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)

        // every child of the entry layout is one digit field
        @Suppress("UNCHECKED_CAST")
        entryFields = findViewById<LinearLayout>(R.id.number_entry_layout).children.toList() as List<EditText>

        // Each watcher captures its field's index, so a valid digit knows which field to focus
        // next.
        entryFields.forEachIndexed { index, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (!isConfirming) {
                        // With no composite this is null, which falls to the empty else branch and
                        // leaves the entry as it is.
                        val entryStatus = Dispatcher.twoFaComposite?.checkCodeEntry(s.toString())
                        when (entryStatus) {
                            // The field received a whole code at once, so it is spread across all
                            // fields and submitted directly.
                            TwoFaComposite.CodeEntryStatus.VALID_PASTE -> {
                                handlePasteCode(s.toString())
                                confirmEntry()
                            }
                            TwoFaComposite.CodeEntryStatus.VALID_ENTRY -> {
                                // lastFilledIndex is the index of the last filled field, -1 for none. Filling the
                                // last field submits the code instead of moving focus.
                                lastFilledIndex = index
                                (index + 1 < entryFields.size)
                                        .also {
                                            // Example with six fields: a digit in field 2 focuses
                                            // field 3, while a digit in field 5 has no successor,
                                            // so focus clears and the code is submitted.
                                            if (it) focusEntry(index + 1)
                                            else {
                                                entryFields[index].clearFocus()
                                                confirmEntry()
                                            }
                                        }
                            }
                            TwoFaComposite.CodeEntryStatus.INVALID_ENTRY -> {
                                handleInvalidCode()
                            }
                            else -> {
                            }
                        }
                    }
                }
            })
        }

        focusEntry(0)
    }

    /**
     * The error is hidden and the spinner shown before the guard, so a repeat call while
     * confirming changes only the visibility; an all-empty entry joins to "" and sends nothing.
     */
    private fun confirmEntry() {
        errorLayout.visibility = View.GONE
        loadingIndicator.visibility = View.VISIBLE
        val code = getCodeFromEditTexts()
        if (!isConfirming && code.isNotEmpty()) {
            isConfirming = true
            if(launchedFrom == TWO_FA_LINK) {
                handleAction(ConfirmTwoFACodeAction( code))
            }else if(launchedFrom == TWO_FA_DELETE) {
                handleAction(DeleteTwoFACodeAction( code))
            }else {
                onSignInClick(OTPCode(code, true))
            }
        }
    }

    private fun handleAction(action: Action) {
        // The observer reacts only to the two 2FA actions. On success it opens a success screen
        // whose title depends on the action, finishes this screen, and pushes the current user, if
        // any, as an update. On failure it resets the entry.
        dispatchAndObserve(action) {
            if(it is ConfirmTwoFACodeAction || it is DeleteTwoFACodeAction) {
                loadingIndicator.visibility = View.GONE
                isConfirming = false
                if (it.isSuccess) {
                    horizStartActivityForResult(GenericSuccessActivity.intent(
                                    this,
                                    if(it is ConfirmTwoFACodeAction) {
                                        R.string.two_fa_link_success_title
                                    }else {
                                        R.string.you_successfully_removed_two_factor_authentication
                                    },
                                    null,
                                    R.string.got_it
                            ),
                            REQUEST_CODE_DEFAULT
                    )
                    finish()
                    appState.user?.let { dispatcher.dispatch(UserUpdateOutsideAppAction(it)) }
                } else {
                    handleInvalidCode()
                }
            }
        }
    }

    /**
     * Field i gets character i of the code, so the code needs at least as many characters as there
     * are fields.
     */
    private fun handlePasteCode(code: String) {
        entryFields.forEachIndexed { index, editText ->
            editText.setText(code[index].toString())
        }
    }

    private fun getCodeFromClipboard(): String? {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Takes the first item of the primary clip as text; the result is null when the clipboard
        // is empty or the item has no text.
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    }

    /**
     * Delete clears the last filled field before the normal key handling runs; when no field is
     * filled (-1), it only passes through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (lastFilledIndex >= 0) {
                deleteEntry(lastFilledIndex)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Example: with fields 0 to 2 filled, deleting empties and refocuses field 2, disables field
     * 3, and sets lastFilledIndex to 1.
     */
    private fun deleteEntry(index: Int) {
        entryFields[index].setText("")
        focusEntry(index)

        if (index + 1 < entryFields.size) {
            clearEntry(index + 1)
        }


        lastFilledIndex -= 1
        imm.showSoftInput(
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0), InputMethodManager.SHOW_IMPLICIT
        )
    }

    /**
     * Disabling the field keeps input on the focused field only; focusEntry enables it again.
     */
    private fun clearEntry(index: Int) {
        entryFields[index].setText("")
        entryFields[index].isEnabled = false
        entryFields[index].isSelected = false
    }

    /**
     * The field is enabled before focus is requested, because a disabled view cannot take focus.
     * The soft keyboard is then requested for the first child of the content root.
     */
    private fun focusEntry(index: Int) {
        entryFields[index].isEnabled = true
        entryFields[index].isSelected = true
        entryFields[index].requestFocus()
        imm.showSoftInput(
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0), InputMethodManager.SHOW_IMPLICIT
        )
    }

    /**
     * Nothing to redraw here; this screen updates from the text watchers and from the action
     * callbacks.
     */
    override fun render() {}

    /**
     * Sign-in failures arrive here rather than through the action observer, and they get the same
     * reset.
     */
    override fun showLoginFailure() {
        handleInvalidCode()
    }

    /**
     * A full reset: unlocks submission, hides the spinner, shows the error, empties and disables
     * every field, and restarts entry at field 0.
     */
    override fun handleInvalidCode() {
        isConfirming = false
        loadingIndicator.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        entryFields.forEachIndexed { index, _ ->
            clearEntry(index)
        }
        lastFilledIndex = -1
        focusEntry(0)
    }

    /**
     * Empty fields add nothing, so a partly filled entry yields a string shorter than the number
     * of fields.
     */
    private fun getCodeFromEditTexts(): String {
        return entryFields.joinToString(separator = "") { it.text.toString() }
    }
}
