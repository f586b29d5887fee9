/*
 * Confirm-email screen whose primary button and back press both call next(), which restarts the
 * task at MainActivity and, for Silver-tier users, opens SilverWelcomeActivity above it.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.util.onClick
import org.jetbrains.anko.intentFor
import javax.inject.Inject

class RegisterConfirmEmailActivity : HorizontalTransitionActivity() {
    @Inject
    lateinit var appState: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_confirm_email)

        onClick(casa.keymaster.R.id.btn_primary) { next() }
    }

    override fun onBackPressed() = next()

    private fun next() {
        // The restart intent clears the task so MainActivity becomes its root. startActivities
        // places later intents on top, so the welcome screen shows first and back leads to
        // MainActivity.
        val intentList = mutableListOf(Intent.makeRestartActivityTask(Intent(this, MainActivity::class.java).component))
        if (appState.user?.tier == User.Tier.Silver) {
            intentList += intentFor<SilverWelcomeActivity>()
        }
        startActivities(intentList.toTypedArray())
    }

}
