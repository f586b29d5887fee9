/*
 * Routes a legacy broadcast failure to the shared error handler.
 */
package casa.keys.vault.activity

import casa.keys.vault.util.commonErrorHandler

suspend fun TransactionSignaturesStatusActivity.legacyBroadcastErrorDialog(
    e: Exception
) {
    commonErrorHandler(e)
}
