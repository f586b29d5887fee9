/*
 * Shows a purchase-success screen whose primary button either restarts the app at MainActivity or
 * closes this screen with an OK result. The choice comes from a boolean extra that the companion's
 * intent() builder stores under SHOULD_RESTART_APP, and the secondary button opens a help article
 * in a browser.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick

import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class PurchaseSuccessActivity : ReduxBaseActivity() {

    /**
     * Read lazily, on the first primary-button click, from the extra that intent() sets.
     */
    private val shouldRestartApp by lazy { intent.extras?.get(SHOULD_RESTART_APP) as Boolean }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_purchase_success)

        setStatusBarColor(R.color.white)

        onClick(casa.keymaster.R.id.btn_primary) {
            if (shouldRestartApp) {
                // makeRestartActivityTask clears the current task and launches MainActivity as its
                // new root.
                startActivity(
                    Intent.makeRestartActivityTask(
                        Intent(this, MainActivity::class.java).component
                    )
                )
            } else {
                finishWithOK()
            }
        }

        onClick(R.id.btn_secondary) {
            browse("https://support.vault-app.example/hc/en-us/articles/where-to-purchase-your-hardware-device")
        }
    }

    override fun render() {
    }

    companion object : LoggerCompanion(PurchaseSuccessActivity::class) {
        const val SHOULD_RESTART_APP = "should_restart_app"

        fun intent(context: Context, shouldRestart: Boolean) = context.intentFor<PurchaseSuccessActivity>(
            SHOULD_RESTART_APP to shouldRestart
        )
    }
}
