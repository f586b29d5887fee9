/*
 * Suspend callback that shows the successful broadcast on the status activity.
 */
package casa.keys.vault.activity

internal class LegacyBroadcastSuccess(
    private val statusActivity: TransactionSignaturesStatusActivity
): suspend () -> Unit {
    override suspend fun invoke() {
        statusActivity.showSuccessfulBroadcast()
    }
}
