/*
 * Validates a transaction for signing against a wallet account and returns the result of the
 * change-address check.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount

internal suspend fun TransactionSignaturesLogicImpl.validateTx(
    transaction: CasaTx.Transaction,
    account: WalletAccount,
    tx: CasaTx
): Boolean {
    TransactionSignaturesLogicImpl.persistDeviceXPubsFromWalletAccount(repository, account)

    // This check runs after the account's device xpubs are stored, so they are stored whatever it
    // returns.
    return TransactionSignaturesLogicImpl.verifyAndValidateChangeAddress(repository, account, transaction, tx)
}
