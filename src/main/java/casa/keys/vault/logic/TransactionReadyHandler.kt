package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount

/** Handle getting a transaction ready to sign. */
internal class TransactionReadyHandler(private val logic: TransactionCreationLogicImpl) {
  /** When various asynchronous tasks have finished, we can present the user with the transaction
   *
   * This function will verify that the data is as we expect it to be and either show an error
   * or hand the transaction to the display as ready.
   */
  suspend operator fun invoke(tx: CasaTx.Transaction, account: WalletAccount, casaTx: CasaTx) {

    // Verify the address we're sending to equals the address initially set
    if (tx.toAddress.lowercase() != logic.toAddress.lowercase()) {
      // This is an internal error
      TransactionCreationLogicImpl.logger.error("addresses were not equal: tx.toAddress=${tx.toAddress}, toAddress=${logic.toAddress}")
      // Case is ignored in this comparison, so the same address in different letter case passes;
      // any other mismatch stops here and the transaction never reaches the display.
      logic.display.showUnknownError()
      return
    }

    // Verify the "change" address and others sent from the back-end (these can be receiving
    // addresses or change addresses)
    TransactionSignaturesLogicImpl.persistDeviceXPubsFromWalletAccount(logic.repository, account)
    // The device xpubs from this account are stored in the repository before the change and other
    // addresses are checked.
    val validAddresses = TransactionSignaturesLogicImpl.verifyAndValidateChangeAddress(
      logic.repository,
      account,
      tx,
      casaTx
    )
    if (!validAddresses) {
      TransactionCreationLogicImpl.logger.error("address was not valid: ${tx.id}")
      logic.display.showUnknownError()
      return
    }

    // This is reached only when both checks pass.
    logic.display.txReady(tx)
  }
}
