/*
 * An ACH intro screen. Tapping the primary button runs SendWyreAccountAction behind a full-screen
 * progress view. On success it opens the status screen for a result, and on any other outcome it
 * passes the failure to the shared error handler. When the status screen returns, with any result,
 * this screen finishes. render is empty because nothing here is drawn from app state.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SendWyreAccountAction
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import casa.keys.vault.REQUEST_CODE_DEFAULT

class BuyBitcoinACHInfoActivity : ReduxHorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_buy_bitcoin_ach_info)
        setupActionBarArrowOnly(this, R.color.white)
        setStatusBarColor(R.color.gradient_purple_light)

        findViewById<TextView>(R.id.tv_toolbar_title).textResource = R.string.getting_started_titlecase

        onClick(casa.keymaster.R.id.btn_primary) {
            fullScreenActionProgress(SendWyreAccountAction()) { action ->
                if (action.state is Action.State.Finished.Success) {
                    // The request code is not checked in onActivityResult, so any returning
                    // activity closes this screen.
                    startActivityForResult(
                        intentFor<BuyBitcoinACHStatusActivity>(),
                        REQUEST_CODE_DEFAULT,
                    )
                } else {
                    // A state that is not a Failure, or an error that is not an Exception, reaches
                    // the handler as null.
                    commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever the status screen returns, this screen is done
        finish()
    }

    override fun render() {
    }
}
