/*
 * Gets a fee quote for buying bitcoin through the SendWyre API client. It maps the action's wallet
 * group to its wallet account and uses that account's current address as the destination. The
 * quote is stored on the action itself, and the state is returned unchanged.
 */
package casa.keys.vault.redux.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreOrderRequestAction
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletGroupOneToManyIds
import casa.keys.vault.redux.impl.reducer.VaultAuthCallReducer

class SendWyreOrderQuoteReducer(
    private val sendWyreApiClient: SendWyreApiClient
) : VaultAuthCallReducer() {

    /**
     * Accepts any state here; reduce checks the state type and rejects anything that is not
     * CasaReduxState.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is SendWyreOrderRequestAction
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action !is SendWyreOrderRequestAction || reduxState !is CasaReduxState) {
            // A mismatched action or state goes to the base class helper, and its result is
            // returned as is.
            return throwIllegalStateException(action, reduxState)
        }

        // Two lookups: walletGroupOneToManyIds gives the group's walletAccountId, and
        // walletAccountFromId resolves it to the account.
        val bitcoinWalletAccount: WalletAccount? = reduxState.walletAccountFromId(
            reduxState.walletGroupOneToManyIds(action.walletGroupId).walletAccountId)
        val bitcoinAddress = bitcoinWalletAccount?.currentAddress?.address

        // With no account or no current address, this throws before any API call is made.
        if (bitcoinWalletAccount == null || bitcoinAddress == null) {
            throw IllegalStateException("could not get a valid address for ${action.walletGroupId}")
        }

        val pair = sendWyreApiClient.getOrderFeeDetails(
            fiatAmount = action.enteredFiatAmount,
            countryCode = action.bioInfo.addressCountry,
            destinationAddress = bitcoinAddress,
            sourceCurrency = action.fiatCurrency.name)

        // Only the first element of the returned pair is used; the second is ignored.
        val totalFee: SendWyreOrderQuote = pair.first
        // The quote travels back on the action, which is mutated here, because the returned state
        // carries no quote.
        action.quote = totalFee

        return reduxState to null
    }

    companion object : LoggerCompanion(SendWyreOrderQuoteReducer::class)
}
