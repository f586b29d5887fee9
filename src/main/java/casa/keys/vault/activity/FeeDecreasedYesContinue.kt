package casa.keys.vault.activity

import android.content.DialogInterface

/**
 * Dialog callback for "yes, continue" after the fee decreased: retries legacyBroadcast(true); the
 * dialog passed in is ignored.
 */
internal class FeeDecreasedYesContinue(
    private val statusActivity: TransactionSignaturesStatusActivity
): (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        statusActivity.legacyBroadcast(true)
    }
}
