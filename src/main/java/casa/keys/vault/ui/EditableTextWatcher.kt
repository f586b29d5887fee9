package casa.keys.vault.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * TextWatcher that triggers a callback when the editText's text is edited. This callback is [getNewText], which needs
 * to be overridden to define what the new text should be. The [editText] text is later set to the new value returned
 * by [getNewText]
 */
abstract class EditableTextWatcher(val editText: EditText) : TextWatcher {
  /**
   * Text seen on the previous call. It starts empty, so the first getNewText call gets "" as
   * oldStr.
   */
  var lastText = ""
  /**
   * Result of the previous getNewText call, or null once a replacement has been echoed back.
   */
  var newText: String? = null

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

  override fun afterTextChanged(s: Editable?) {
    // setText below calls this method again synchronously. When the last result equals the text it
    // was computed from, this call is that echo, so the state is reset and nothing is rewritten.
    // getNewText must eventually return its input unchanged, or setText keeps re-entering.
    if (newText == lastText) {
      lastText = s?.toString() ?: ""
      newText = null
      return
    }
    newText = getNewText(s?.toString() ?: "", lastText)
    lastText = s?.toString() ?: lastText

    // An empty result leaves the typed text untouched.
    if (newText?.isNotEmpty() == true) {
      editText.setText(newText)
      // Moves the cursor to the end of the replaced text.
      editText.setSelection(editText.text.length)
    }
  }

  /**
   * @param newStr the new String that was set to [EditText]
   * @param oldStr the previous String that was set, could be an empty String.
   * @return The text that needs to be set to [EditText] after this method is called.
   */
  abstract fun getNewText(newStr: String, oldStr: String): String?

  companion object {
    val logger: Logger = LoggerFactory.getLogger(EditableTextWatcher::class.java)
  }
}
