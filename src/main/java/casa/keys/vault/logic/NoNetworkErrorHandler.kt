package casa.keys.vault.logic

/** Handle the situation where the user does not have network connection. */
internal class NoNetworkErrorHandler(private val logic: TransactionCreationLogicImpl) {
  /** When there's no network connection for a transaction, show that to the user. */
  suspend operator fun invoke() {
    // No error details are passed in; every call shows the same screen.
    logic.display.showNoNetworkError()
  }
}
