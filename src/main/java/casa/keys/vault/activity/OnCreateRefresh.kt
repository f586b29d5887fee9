/*
 * Waits for the logic refresh to complete before clearing the refresh indicator.
 */
package casa.keys.vault.activity

suspend fun TransactionSignaturesStatusActivity.onCreateRefresh() {
    logic.refresh().await()
    main {
        refreshLayout.isRefreshing = false
    }
}
