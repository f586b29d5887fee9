/*
 * Confirm screen whose button chooses the next step by the user's tier. Gold users go to
 * CancelSubscriptionActivity. Everyone else, including a null user, goes to
 * DeleteAccConfirmationActivity. Both open with a horizontal transition. onCreate calls render
 * after setting the layout.
 */
package casa.keys.vault.activity

import android.os.Bundle

import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.view.AppButton

import javax.inject.Inject

import org.jetbrains.anko.internals.AnkoInternals

class SweepFundsActivity : ReduxHorizontalTransitionActivity() {
    @Inject lateinit var appState: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sweep_funds)

        // Must follow setContentView, because render looks up btn_confirm in that layout.
        render()
    }

    override fun render() {
        setupActionBarArrowOnly(this, R.color.white)

        findViewById<AppButton>(R.id.btn_confirm).setOnClickListener {
            // A null user makes the comparison false, so it takes the else branch.
            if (appState.user?.tier == User.Tier.Gold) {
                horizStartActivity(AnkoInternals.createIntent(this, CancelSubscriptionActivity::class.java, arrayOf()))

            } else {
                horizStartActivity(AnkoInternals.createIntent(this, DeleteAccConfirmationActivity::class.java, arrayOf()))
            }
        }
    }
}
