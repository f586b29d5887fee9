/*
 * On a creation failure, shows the activity's generic unknown-error message.
 */
package casa.keys.vault.activity

suspend fun TransactionSignaturesStatusActivity.onCreateUnknownError() {
    showUnknownError()
}
