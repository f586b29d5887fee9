/*
 * Shows a full-screen credential prompt and reports the outcome to whoever launched it. Callers
 * build the launch Intent through the companion's intent(), which fills the three text extras that
 * showLockPrompt reads back during onCreate. A successful unlock, or a device with no lock set up,
 * finishes with an OK result. A failure closes the task instead.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.finishWithOK
import org.jetbrains.anko.internals.AnkoInternals

class LockScreenActivity : BaseActivity() {

    companion object : LoggerCompanion(LockScreenActivity::class) {
        fun intent(
            context: Context,
            title: String? = null,
            subtitle: String? = null,
            description: String? = null
        ): Intent {

            // Null arguments fall back to the default lock-screen strings, and the subtitle falls
            // back to an empty string rather than null, so every extra holds a String.
            val theTitle = title ?: context.getString(R.string.lock_screen_title)
            val theMessage = description ?: context.getString(R.string.lock_screen_message)
            val theSubtitle = subtitle ?: ""
            return AnkoInternals.createIntent(
                context,
                LockScreenActivity::class.java,
                arrayOf(
                    "title" to theTitle,
                    "subtitle" to theSubtitle,
                    "description" to theMessage
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.partial_lock_screen_overlay)
        setStatusBarColor(R.color.almost_black)
        logger.debug("onCreate")

        showLockPrompt()
    }

    override fun onStart() {
        super.onStart()
        logger.debug("onStart")
    }

    private fun showLockPrompt() {
        logger.debug("showLockPrompt")
        val successCallback = {
            logger.debug("onSuccess")
            finishWithOK()
        }
        // finishAffinity also closes the activities beneath this one in the same task, so a failed
        // unlock does not return to the screen that asked for it.
        val failureCallback = {
            logger.debug("onFailure")
            finishAffinity()
        }
        // With no device lock configured there is nothing to confirm, so the caller carries on as
        // if the unlock had succeeded.
        val noLockSetupCallback = {
            logger.debug("onNoLockSetup")
            finishWithOK()
        }
        // The non-null casts depend on intent() having set all three extras; launching this
        // activity without them would throw here.
        val title = intent.extras?.get("title") as String
        val subtitle = intent.extras?.get("subtitle") as String
        val description = intent.extras?.get("description") as String
        confirmUserCreds(successCallback, failureCallback, noLockSetupCallback, title, subtitle, description)
    }

    override fun finish() {
        logger.debug("finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // Disallow back button action until unlock succeeds
    }

}
