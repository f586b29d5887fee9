/*
 * Shows a screen asking the user to confirm their email. Its primary button dispatches the current
 * app-state user as a UserUpdateOutsideAppAction, then restarts the task at MainActivity.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keymaster.R
import casa.keys.vault.R.layout
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

class ConfirmEmailBeforeContinueActivity : ReduxBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout.activity_confirm_email_before_continue)
        inject()
        onClick(R.id.btn_primary) {
            // If the dispatcher or user is null, nothing is dispatched, but navigation to
            // MainActivity still happens.
            Dispatcher.instance?.appState?.user?.let {
                Dispatcher.instance?.dispatch(UserUpdateOutsideAppAction(it))
            }
            // goto main activity
            startActivity(Intent.makeRestartActivityTask(Intent(this, MainActivity::class.java).component))
        }
    }

    /**
     * Left empty, so state changes never redraw this screen.
     */
    override fun render() {

    }
}
