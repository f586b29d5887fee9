/*
 * Dialog action callback that refreshes the fiat currency selection in the given view and reports
 * whether the action is done.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import android.view.View
import casa.keys.vault.redux.Action

internal class DeleteActionCallback(
    private val controller: SettingsController,
    private val view:View
) : (DialogInterface, Action) -> Boolean {

    override fun invoke(dialog: DialogInterface, deleteAction: Action): Boolean {
        // This runs on every call, whatever state the action is in.
        controller.updateFiatCurrencySelection(view)
        return deleteAction.isDone
    }
}
