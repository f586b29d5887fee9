/*
 * Loads one wallet account and records its coins in the caller's map.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.WalletAccount

internal suspend fun loadWalletAccount(
    coins: MutableMap<String, CoinsResponse>,
    accountId: String,
    reducer: KeysetDataLoadReducer
): WalletAccount {
    val client = reducer.vaultApiClient

    // Coins are stored before the account request, so the entry stays even if that request then
    // fails; an existing entry for this id is overwritten.
    coins[accountId] = client.getWalletAccountCoins(accountId).first

    return client.getWalletAccount(accountId).first
}
