/*
 * Gives a locked-out user two ways off this screen. The home button asks AppController to
 * invalidate and restart. The support button opens a help email whose body comes from the
 * locked-account text resource.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.AppController
import casa.keys.vault.R
import casa.keys.vault.util.inject
import casa.keys.vault.util.sendHelpEmail
import casa.keys.vault.view.AppButton
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Shows the locked-account screen and lets the user go back home or contact support.
 */
class LockdownStatusActivity : BaseActivity() {
    companion object {
        val logger = LoggerFactory.getLogger(LockdownStatusActivity::class.java)
    }

    @Inject lateinit var appController: AppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before the click listeners are attached, since the home button's handler
        // reads appController.
        inject(this)
        setContentView(R.layout.activity_locked)

        findViewById<TextView>(R.id.btn_back_to_home).setOnClickListener {
            appController.invalidateAndRestart()
        }
        findViewById<AppButton>(R.id.btn_contact_support).setOnClickListener {
            // Any exception thrown while starting the email is only logged, so the user stays on
            // this screen and can try again.
            try {
                sendEmail()
            }
            catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

    private fun sendEmail() {
        sendHelpEmail(null, R.string.help_email_locked_account)
    }
}
