package casa.keys.vault.logic

/** Handle errors that we don't know how to handle. */
internal class UnknownErrorHandler(private val logic: TransactionCreationLogicImpl) {
  /** When there's some error on a transaction that we don't know how to handle, show that. */
  suspend operator fun invoke() {
    // This is the same screen shown when a transaction's address checks fail.
    logic.display.showUnknownError()
  }
}
