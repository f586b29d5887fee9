/*
 * Reacts to each change notification from an address-request action by showing the outcome and
 * then closing the progress dialog. On success it opens a success screen and dismisses the dialog
 * at once. On failure it logs the redirect and coin code and shows an error alert that offers a
 * support contact. Whatever the outcome, once the action reaches the Finished state it waits out
 * the minimum animation time, unregisters the observer stored in the shared reference and
 * dismisses the dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.AddressRequestedAction
import casa.keys.vault.ui.alertDialog
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import casa.keys.vault.REQUEST_CODE_DEFAULT

class AddressRequestedObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer?>,
    private val mainActivity: MainActivity,
    private val redir: String,
    private val coinShortCode: String
) : Observer {
    override fun update(observable: Observable?, arg: Any?) {
        // The cast throws if this observer is attached to any other action type.
        val inputStatusAction = action as AddressRequestedAction
        if (inputStatusAction.isSuccess) {
            mainActivity.startActivityForResult(
                GenericSuccessActivity.intent(
                    mainActivity,
                    R.string.exported_address_success,
                    null,
                    R.string.got_it
                ),
                REQUEST_CODE_DEFAULT
            )
            dialog.dismiss()
        } else if (inputStatusAction.isFailure) {
            MainActivity.logger.error("Error: unable to link wallet account: $redir, $coinShortCode")

            mainActivity.alertDialog(
                R.string.error_generic_title,
                R.string.exported_address_error,
                R.string.contact_casa_support,
                ContactSupportListener(mainActivity),
                R.string.cancel_camelcase,
                { }
            )
        }

        // Checked separately from success and failure, so cleanup runs for both outcomes.
        if (action.state is Action.State.Finished) {
            reduxActivity.main {
                if (minimumAnimationTime > 0) {
                    delay(minimumAnimationTime)
                }
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
