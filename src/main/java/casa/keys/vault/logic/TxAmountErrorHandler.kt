package casa.keys.vault.logic

import casa.keys.vault.Repository

/** Handle errors where the user is sending too small an amount to broadcast the
 * transaction. */
internal class TxAmountErrorHandler(
  private val logic: TransactionCreationLogicImpl,
  private val e: Repository.NetworkError
) {
  /** When there's some error from the network on a transaction, operate on that. */
  suspend operator fun invoke() {
    // A 400 carrying this message means the amount cannot cover the fees; anything else
    // is shown as an unknown error
    if (e.code == 400 &&
      e.body.contains("Send amount is too small to cover transaction fees.")) {
      // The code must be 400 and the body must contain this exact text; a 400 with any other
      // wording goes to the unknown error.
      logic.display.showTxAmountTooSmall()
    } else {
      logic.display.showUnknownError()
    }
  }
}
