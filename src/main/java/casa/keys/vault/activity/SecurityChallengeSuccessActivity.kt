/*
 * Confirms that recovery has started and picks the next step from the user's tier, which is read
 * from the intent extra. Platinum and Diamond users get a primary button that opens an external
 * web page and a secondary button that finishes the screen. Every other tier gets a single
 * Continue button, and the secondary button is hidden. Coming back from the opened page under
 * REQUEST_CODE_DEFAULT finishes this screen with OK, whatever the page's result code.
 */
package casa.keys.vault.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.safeMessage
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SecurityChallengeSuccessActivity : HorizontalTransitionActivity() {
    /**
     * The cast fails on first access if the activity was started without a "tier" extra, so launch
     * it through intent() below, which stores the tier under that key.
     */
    val tier by lazy { intent.extras?.get("tier") as User.Tier }

    companion object : LoggerCompanion(SecurityChallengeSuccessActivity::class) {
        fun intent(context: Context,
                   tier: User.Tier): Intent = AnkoInternals.createIntent(context, SecurityChallengeSuccessActivity::class.java, arrayOf("tier" to tier))
    }

    private val btnPrimary by lazy<Button> { findViewById(casa.keymaster.R.id.btn_primary) }
    private val btnSecondary by lazy<Button> { findViewById(R.id.btn_secondary) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_security_challenge_success)

        when {
            tier == User.Tier.Platinum || tier == User.Tier.Diamond -> {
                findViewById<TextView>(casa.keymaster.R.id.tv_msg).textResource = R.string.recovery_initiated_msg_platinum_diamond
                btnPrimary.setOnClickListener {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://contact.vault.example/meetings/support/signature-verification"))
                        // The browser's result is never inspected, because onActivityResult checks
                        // only the request code, so returning from the page always closes this
                        // screen with OK.
                        startActivityForResult(intent, REQUEST_CODE_DEFAULT)
                    } catch (e: ActivityNotFoundException) {
                        // If no app can open the link, the error is logged and the user stays on
                        // this screen, where the secondary button still finishes it.
                        logger.error(e.safeMessage, e)
                    }
                }
                btnSecondary.setOnClickListener { finishWithOK() }
            }
            else -> {
                findViewById<TextView>(casa.keymaster.R.id.tv_msg).textResource = R.string.recovery_initiated_msg_gold_silver
                btnPrimary.setOnClickListener { finishWithOK() }
                btnPrimary.textResource = R.string.continue_titlecase
                btnSecondary.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DEFAULT) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
