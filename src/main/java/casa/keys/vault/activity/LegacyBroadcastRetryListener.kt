/*
 * Dialog callback that ignores the dialog and retries the legacy broadcast with true.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

internal class LegacyBroadcastRetryListener(
    private val statusActivity: TransactionSignaturesStatusActivity
): (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        statusActivity.legacyBroadcast(true)
    }
}
