package casa.keys.vault.logic

import casa.keys.vault.model.WalletAccount

import kotlin.coroutines.suspendCoroutine

/** Fetch wallet account details. */
internal class WalletAccountFetcher(private val logic: TransactionCreationLogicImpl) {
  /** Fetch the account for the logic's wallet account id. */
  suspend operator fun invoke(): WalletAccount = suspendCoroutine { cont ->
    logic.repository.getWalletAccount(logic.walletAccountId,
      { walletAccount -> cont.resumeWith(Result.success(walletAccount)) },
      { e -> cont.resumeWith(Result.failure(e))})
  }
}
