/*
 * Shows a failure screen with a title and subtitle taken from intent extras, and one button that
 * closes it with an OK result. The intent() builder supplies a default title when none is given,
 * so the title view always gets text from that path.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import org.jetbrains.anko.internals.AnkoInternals

class KeystoneFailureActivity: BaseActivity() {
    /**
     * These lazy lookups must first run after setContentView, which is why onCreate only touches
     * them after inflating the layout.
     */
    val tvTitle: TextView by lazy { findViewById<TextView>(casa.keymaster.R.id.tv_title) }
    val tvSubTitle: TextView by lazy { findViewById<TextView>(casa.keymaster.R.id.tv_subtitle) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keystone_failure)
        setStatusBarColor(R.color.black)
        // Both extras are read as nullable, so a missing subtitle just leaves the view empty.
        tvTitle.text = intent.extras?.get("title") as CharSequence?
        tvSubTitle.text = intent.extras?.get("subtitle") as CharSequence?

        onClick(casa.keymaster.R.id.btn_primary) {
            finishWithOK()
        }
    }
    companion object : LoggerCompanion(KeystoneFailureActivity::class) {
        /**
         * supportText has no default, so callers must pass it; "link" and "button_text" are stored
         * in the intent alongside the title and subtitle.
         */
        fun intent(
            context: Context,
            title: String? = null,
            subtitle: String? = null,
            supportLink: String = "https://support.vendor.example/hc/en-us/articles/4409292318605",
            supportText: String,
        ): Intent {
            return AnkoInternals.createIntent(context, KeystoneFailureActivity::class.java, arrayOf(
                    "title" to (title ?: context.getString(R.string.oops_we_weren_t_able_to_process_that_qr_code)),
                    "subtitle" to subtitle,
                    "link" to supportLink,
                    "button_text" to supportText,
            ))
        }

    }
}
