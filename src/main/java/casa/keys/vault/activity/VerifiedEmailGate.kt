/*
 * Dialog action handler that moves the purchase flow on to the frequency prompt only when the app
 * state shows a verified email. Otherwise it opens the email confirmation screen, and it returns
 * true either way.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import casa.keys.vault.util.appState
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.startActivity

internal class VerifiedEmailGate(val activity: BuyBitcoinAmountActivity) :
    Lambda<Boolean>(2), Function2<DialogInterface, Action, Boolean> {
    override fun invoke(dialog: DialogInterface, action: Action): Boolean {
        // A null app state or user fails the == true check and counts as unverified.
        if (activity.dispatcher.appState?.user?.verifiedEmail == true) {
            activity.promptFrequency()
        } else {
            activity.startActivity<ConfirmEmailBeforeContinueActivity>()
        }
        return true
    }
}
