/*
 * Tells the display to show its unknown error and returns nothing.
 */
package casa.keys.vault.logic

internal suspend fun TransactionSignaturesLogicImpl.refreshShowUnknownError() {
    display.showUnknownError()
}
