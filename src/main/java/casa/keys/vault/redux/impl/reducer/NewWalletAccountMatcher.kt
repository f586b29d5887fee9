package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletAccount

/** Matches wallet accounts that have the same id as the new wallet account. */
internal class NewWalletAccountMatcher(
    private val newWalletAccount: WalletAccount?
) : (WalletAccount) -> Boolean {

    /**
     * With a null newWalletAccount the id is compared against null, so only an account with a null
     * id matches.
     */
    override fun invoke(walletAccount: WalletAccount): Boolean =
        walletAccount.id == newWalletAccount?.id
}
