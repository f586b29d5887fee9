/*
 * Picks one of two alert dialogs from the restored count, logging the count first.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.ui.alertDialog

/**
 * this is called on restoring keys from backup to let the user know if any were actually
 * successfully restored
 */
internal fun MainActivity.showKeyRestoreResult(
    restoredKeyCount: Int
) {
    MainActivity.logger.debug("restored $restoredKeyCount keys")
    // When the count is zero, the current dialog is dismissed and an error dialog with an empty
    // title is shown. No state update is dispatched in this case.
    if (restoredKeyCount == 0) {
        this.dialog?.dismiss()
        val content = getString(R.string.no_keys_restored)
        alertDialog(
            title = "",
            message = content,
            image = R.drawable.ic_error_thin_icon,
        )
    } else {
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 3 gives the plural text with 3 filled in.
        val message =
            resources.getQuantityString(
                R.plurals.keys_restored_template,
                restoredKeyCount,
                restoredKeyCount
            )
        val title = getString(R.string.restore_success_titlecase)
        alertDialog(
            title = title,
            message = message
        )

        // Only a nonzero restore notifies the store that keyset groups changed, and this is
        // skipped if no Dispatcher instance exists. The activity is then re-rendered.
        Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())
        this@showKeyRestoreResult.dialog?.dismiss()
        this@showKeyRestoreResult.render()
    }
}
