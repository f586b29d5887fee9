/*
 * Tells the display to show its no-network error and returns nothing.
 */
package casa.keys.vault.logic

internal suspend fun TransactionSignaturesLogicImpl.refreshShowNoNetworkError() {
    display.showNoNetworkError()
}
