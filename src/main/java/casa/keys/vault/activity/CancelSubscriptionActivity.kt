/*
 * First step of cancelling a subscription: a screen whose confirm button slides in the
 * delete-account confirmation screen.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.view.AppButton
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class CancelSubscriptionActivity : ReduxHorizontalTransitionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_sub_first)
        // render is called directly here to set up the action bar and the button.
        render()
    }

    override fun render() {
        setupActionBarArrowOnly(this, R.color.white)

        // Each render call sets a fresh listener, replacing the previous one.
        find<AppButton>(R.id.btn_confirm).setOnClickListener {
            horizStartActivity(intentFor<DeleteAccConfirmationActivity>())
        }
    }
}
