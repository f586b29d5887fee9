/*
 * Shows a full-screen editor for a name, prefilled from the "name" extra of the launching intent.
 * Callers build that intent with the companion's intent function. The continue button returns the
 * edited text under the same "name" key with RESULT_OK, and cancel finishes with a canceled
 * result. A text watcher keeps continue disabled while the field is blank.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.onClick
import org.jetbrains.anko.intentFor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EditKeyShieldNameActivity : BaseActivity() {

    val currentName: String by lazy {
        // The non-null cast means the launching intent must carry a "name" String extra; if it is
        // missing, the first read here throws.
        intent.extras?.get("name") as String
    }

    val editText: EditText by lazy {
        findViewById(R.id.input_name) as EditText
    }

    val nextBtn: Button by lazy {
        findViewById(casa.keymaster.R.id.btn_continue) as Button
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        setContentView(R.layout.activity_edit_key_shield_name)

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                         ViewGroup.LayoutParams.MATCH_PARENT)

        window.setBackgroundDrawableResource(android.R.color.transparent)

        editText.setText(currentName)

        nextBtn.setOnClickListener {
            // The result intent only carries the edited name as an extra
            setResult(Activity.RESULT_OK, intentFor<Unit>("name" to editText.text.toString()))
            finish()
        }

        editText.addTextChangedListener(object : OnTextChanged() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only text counts as blank, so "  " disables the button. The listener
                // is attached after setText, so the prefilled name is not checked, and the button
                // starts in whatever state the layout gives it.
                nextBtn.isEnabled = !editText.text.isBlank()
            }
        })

        onClick(R.id.btn_cancel) {
            finishWithCanceled()
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(EditKeyShieldNameActivity::class.java)

        fun intent(context: Context, currentName: String): Intent {
            return context.intentFor<EditKeyShieldNameActivity>("name" to currentName)
        }
    }
}
