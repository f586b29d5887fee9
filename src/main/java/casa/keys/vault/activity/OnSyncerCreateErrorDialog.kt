/*
 * Hands a syncer creation error to the shared error handler.
 */
package casa.keys.vault.activity

import casa.keys.vault.util.commonErrorHandler

suspend fun TransactionSignaturesStatusActivity.onSyncerCreateErrorDialog(
    e: Exception
) {
    commonErrorHandler(e)
}
