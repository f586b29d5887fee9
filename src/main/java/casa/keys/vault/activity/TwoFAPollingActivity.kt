/*
 * Waits for a signature, found by its id, to become available and hands the signed data back to
 * the caller. A SignaturePoller built in onCreate runs only between onResume and onPause. The
 * first result that has signedData ends the activity with RESULT_OK and a "sig_data" extra. Cancel
 * restarts the app through AppController rather than returning a result.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import casa.keys.vault.AppController
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.toolbox.SignaturePoller
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TwoFAPollingActivity : HorizontalTransitionActivity() {

    @Inject lateinit var appController: AppController
    @Inject lateinit var repository: Repository

    lateinit var sigPoller: SignaturePoller

    /**
     * A missing "sig_id" extra makes this cast fail when the poller is built in onCreate.
     */
    val sigId: String by lazy { intent.extras?.get("sig_id") as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the injected appController and repository are used below.
        inject()
        setContentView(R.layout.activity_twofa_polling)
        setupActionBarArrowOnlyNoTitle()
        onClick(R.id.btn_cancel) {
            appController.invalidateAndRestart()
        }
        sigPoller = SignaturePoller(
            sigId, repository,
            {
                // Results without signedData are ignored, so polling carries on until one arrives
                // or the activity pauses.
                if (it.signedData != null) {
                    setResult(Activity.RESULT_OK, intentFor<Any>("sig_data" to it.signedData))
                    finish()
                }
            },
            {
                // Poll errors are only logged, and the screen stays open.
                logger.error(it.message, it)
            })
    }

    override fun onResume() {
        super.onResume()
        sigPoller.start()
    }

    override fun onPause() {
        super.onPause()
        sigPoller.stop()
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(TwoFAPollingActivity::class.java)

        fun intent(context: Context, sigId: String) =
            context.intentFor<TwoFAPollingActivity>("sig_id" to sigId)
    }
}
