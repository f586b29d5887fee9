/*
 * Tells the user their key can't be restored and offers two actions. An email link is built as a
 * clickable span in the body text, and a primary button reports a sign-out-and-prompt request to
 * the caller.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.util.appState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.onSendEmail
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT

class KeyNotRestoredActivity : HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_not_restored)
        setupForDarkBackgroundWizard()

        // Converting to a plain String drops any styling in the resource, so the span set below is
        // the only markup.
        val spannableString = SpannableString(getText(R.string.cant_restore_instructions).toString())

        val instructionClickable = object: ClickableSpan() {
            // The user's tier goes to the email helper and is null when there is no app state or
            // user.
            override fun onClick(textView: View) = this@KeyNotRestoredActivity.onSendEmail(appState?.user?.tier)

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The span keeps the text colour from the default draw state but suppresses the
                // underline.
                ds.isUnderlineText = false
            }
        }

        // The span bounds come from an integer array resource, and its first two values must be
        // valid offsets into the instruction string or setSpan throws.
        val(start, end) = resources.getIntArray(R.array.cant_restore_click_index)
        spannableString.setSpan(instructionClickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tv_body_text).text = spannableString
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan.
        findViewById<TextView>(R.id.tv_body_text).movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped span from flashing a selection colour.
        findViewById<TextView>(R.id.tv_body_text).highlightColor = Color.TRANSPARENT

        // Buttons
        onClick(R.id.btn_secondary) {
            finish()
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            val intent = Intent()
            intent.putExtra("signOutAndPrompt", true)
            // The result code itself is REQUEST_BACKUP_SIGN_OUT_AND_PROMPT, and the extra carries
            // the same request as a boolean.
            setResult(REQUEST_BACKUP_SIGN_OUT_AND_PROMPT, intent)
            finish()
        }
    }
}
