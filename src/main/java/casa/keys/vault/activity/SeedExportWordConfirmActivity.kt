/*
 * Asks the user to retype every word of a device's stored seed phrase and checks the entries.
 * onCreate reads the phrase from the safe store and inflates one input field per space-separated
 * word. Each field is tagged with its index so the keyboard's next/done action can find the
 * following field, and a verify button is added after the fields. verifyWords compares all entries
 * at once; on a match it starts the success screen for a result, and onActivityResult then reports
 * RESULT_OK to the caller and closes. If no phrase is stored, no fields or button are added.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.ui.EditableTextWatcher
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import com.google.android.material.textfield.TextInputLayout
import javax.inject.Inject
import kotlin.math.min
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SeedExportWordConfirmActivity : HorizontalTransitionActivity() {
  companion object {
    val logger = LoggerFactory.getLogger(SeedExportWordConfirmActivity::class.java)

    fun intent(context: Context, deviceId: String): Intent {
      return context.intentFor<SeedExportWordConfirmActivity>(
          "device_id" to deviceId)
    }
  }

  val deviceId: String by lazy { intent.extras?.get("device_id") as String }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_seed_export_word_confirm)
    inject()

    setStatusBarColor(R.color.black)

    safeStore.get(seedPhraseKey(deviceId))?.let {
      findViewById<ViewGroup>(R.id.vg_word_entry_container).apply wordEntryContainer@{
        val words = it.split(" ")
        val wordInputFields = arrayListOf<EditText>()

        // Hints are numbered from one, so a 12-word phrase shows "1" to "12" together with the
        // total.
        words.forEachIndexed { i, word ->
          (inflateChild(R.layout.item_seed_export_word_entry) as TextInputLayout).apply {
            hint = getString(R.string.seed_word_phrase_count_template,
                "${i + 1}", "${words.size}")

            findViewById<EditText>(R.id.input_answer)!!.apply {
              wordInputFields.add(this)

              // The zero-based index lets moveToNextInput find the next field by looking up tag +
              // 1.
              tag = i

              addTextChangedListener(object : EditableTextWatcher(this@apply) {
                // Deletions are never completed. Typing exactly four letters that begin the word,
                // or text that already starts with the whole word, returns the full word as the
                // new text. For "abandon", "aban" yields "abandon", while "aba" yields null.
                override fun getNewText(newStr: String, oldStr: String): String? {
                  return if (newStr.length < oldStr.length) {
                    null
                  } else if ((newStr.length == 4 && word.startsWith(newStr)) || newStr.startsWith(word)) {
                    word
                  } else {
                    null
                  }
                }

              })

              // when the virtual keyboard "next" or "done" button is pushed ...
              setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE
                ) {
                  moveToNextInput(view, this@wordEntryContainer)

                  true
                } else {
                  false
                }
              }

              // flag a wrong word once the field no longer has focus
              setOnFocusChangeListener { view, hasFocus ->
                text.toString().let { textValue ->
                  (view.parent.parent as? TextInputLayout)?.error =
                      if (textValue.trim().lowercase() != word && !hasFocus) {
                        getString(R.string.incorrect_word)
                      } else {
                        null
                      }
                }
              }
            }
          }
        }

        inflateChild(R.layout.partial_verify_btn).setOnClickListener {
          verifyWords(words, wordInputFields)
        }
      }
    }

  }

  /**
   * Keyboard hiding happens only on null: when the tag is not an Int or no field has the next
   * index. requestFocus returning false does not hide the keyboard.
   */
  private fun moveToNextInput(v: TextView, wordEntryContainer: ViewGroup) {
    (v.tag as? Int)?.let {
      wordEntryContainer.findViewWithTag<EditText>(it + 1)
    }?.requestFocus() ?: run {
      // no more fields to focus. hide the keyboard.
      val inputMan: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
          as InputMethodManager

      inputMan.hideSoftInputFromWindow(v.windowToken, 0)
    }
  }

  private fun verifyWords(words: List<String>, editTexts: List<EditText>) {
    // Both lists hold one entry per word, so they are normally the same size. Taking the smaller
    // last index keeps either list from being indexed out of range; for 12 words the range is
    // 0..11.
    val lastIndex = min(words.size - 1, editTexts.size - 1)

    // Each word is ANDed into the running result, so a single mismatch makes the whole check
    // false.
    val result = IntRange(
        start = 0,
        endInclusive = lastIndex
    ).fold(true) { match, idx ->
      match && (words[idx] == editTexts[idx].text.toString().trim().lowercase())
    }

    logger.debug("seed phrase entry success: $result")

    if (!result) {
      // Retry runs no action and leaves the entered words in place, while "review phrase" finishes
      // this screen and returns to the one before it.
      alertDialog(title = R.string.incorrect_seed_phrase_title,
          message = R.string.incorrect_seed_phrase_msg,
          positiveButtonText = R.string.retry,
          onPositiveClick = {},
          negativeButtonText = R.string.review_phrase,
          onNegativeClick = {
            finish()
          }
      )
    } else {
      GenericSuccessActivity.intent(this,
          title = R.string.successfully_deactivated_subaccount,
          message = R.string.successfully_deactivated_subaccount_msg,
          buttonText = R.string.continue_titlecase
      ).let {
        // The success screen is started for a result so that its return is handled in
        // onActivityResult.
        horizStartActivityForResult(
            intentFor<SeedExportSuccessActivity>(),
            REQUEST_CODE_DEFAULT
        )
      }

    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result code from the success screen, including a cancel, finishes this screen with
    // RESULT_OK.
    if (requestCode == REQUEST_CODE_DEFAULT) {
      // report success to the caller and close
      setResult(Activity.RESULT_OK)
      finish()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  /**
   * Set by inject() in onCreate, so it must not be read before that call; it supplies the seed
   * phrase stored under the device's key.
   */
  @Inject
  lateinit var safeStore: SafeStore

  @Inject
  lateinit var repository: Repository

  @Inject
  lateinit var appState: AppState
}
