/*
 * Forwards a missing-network failure by asking the display to show its no-network error.
 */
package casa.keys.vault.logic

internal fun TransactionSignaturesLogicImpl.reportNoNetworkError() {
    display.showNoNetworkError()
}
