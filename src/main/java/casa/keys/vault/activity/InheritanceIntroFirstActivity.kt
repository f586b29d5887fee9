/*
 * Opens the inheritance introduction. The primary button moves on to the second intro screen, and
 * the secondary button starts an email built from the user's tier and a fixed subject.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.onSendEmail
import casa.keys.vault.util.withAppState
import org.jetbrains.anko.internals.AnkoInternals

class InheritanceIntroFirstActivity : ReduxHorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inheritance_intro_first)
        inject(this)

        setupActionBarArrowOnlyNoTitle()
    }

    /**
     * Handlers are set inside render, so the email action uses the app state from the latest
     * render, and a missing user passes a null tier.
     */
    override fun render() {
        withAppState { appState ->
            onClick(R.id.btn_secondary) {
                onSendEmail(appState.user?.tier, R.string.inheritance_email_contact_subject)
            }

            onClick(casa.keymaster.R.id.btn_primary) {
                horizStartActivity(AnkoInternals.createIntent(this, InheritanceIntroSecondActivity::class.java, arrayOf()))
            }
        }
    }
}
