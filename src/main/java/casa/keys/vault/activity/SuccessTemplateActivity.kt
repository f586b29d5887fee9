/*
 * Generic success screen that shows a title and button label supplied by the caller, then goes
 * home. Callers build the intent with the companion's intent(), which stores the strings under the
 * "title" and "button_text" extras. The lazy properties read those extras back on first access in
 * onCreate. Both the button and back call done().
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToHomeActivity

import org.jetbrains.anko.internals.AnkoInternals

class SuccessTemplateActivity : BaseActivity() {
    companion object : LoggerCompanion(SuccessTemplateActivity::class) {
        fun intent(
                context: Context,
                titleText: String,
                buttonText: String
        ): Intent = AnkoInternals.createIntent(context, SuccessTemplateActivity::class.java,
                arrayOf("title" to titleText, "button_text" to buttonText))
    }

    /**
     * The unchecked cast throws if the extra is absent, so launch only through intent(); both keys
     * must match the ones written there.
     */
    val titleText by lazy { intent.extras?.get("title") as String }
    val buttonText by lazy { intent.extras?.get("button_text") as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_success_template)

        setStatusBarColor(R.color.purple)

        findViewById<TextView>(R.id.text).text = titleText
        findViewById<TextView>(R.id.btn_primary).text = buttonText

        onClick(R.id.btn_primary) { done() }
    }

    /**
     * Back is routed to done() so it acts like the button instead of returning to the previous
     * screen.
     */
    override fun onBackPressed() = done()

    private fun done() {
        // next screen
        restartToHomeActivity()
    }
}
