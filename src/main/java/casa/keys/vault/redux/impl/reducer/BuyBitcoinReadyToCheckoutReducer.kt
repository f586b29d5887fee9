/*
 * Asks sendWyreApiClient for a debit-card checkout URL and stores it on the action as checkoutUrl.
 * The request is built from the BuyBitcoinReadyToCheckoutAction's amounts, fiat currency and
 * bioInfo, plus the wallet account of its wallet group. The returned state is the same object that
 * came in, so callers only get the URL by reading it off the mutated action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BuyBitcoinReadyToCheckoutAction
import casa.keys.vault.redux.impl.composite.walletGroupOneToManyIds
import casa.keys.vault.sendWyrePhoneTransformer

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class BuyBitcoinReadyToCheckoutReducer(private val sendWyreApiClient: SendWyreApiClient) :
    VaultAuthCallReducer() {

    /**
     * super.reduces is evaluated first, so VaultAuthCallReducer's own conditions must hold before
     * the type checks apply.
     */
    override fun reduces(action: Action, reduxState: ReduxState?) =
        super.reduces(action, reduxState)
            && reduxState is CasaReduxState
            && action is BuyBitcoinReadyToCheckoutAction

    override suspend fun reduce(reduxState: ReduxState, action: Action) =
        if (action !is BuyBitcoinReadyToCheckoutAction || reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        } else with(action) {
            with(bioInfo) {
                // The phone is passed through sendWyrePhoneTransformer together with
                // addressCountry rather than sent as entered. The account id comes from
                // walletGroupOneToManyIds for the action's walletGroupId, and only the first
                // element of the returned pair is used.
                sendWyreApiClient.getDebitCardUrl(
                    quoteAmount,
                    enteredUsdAmount,
                    firstName,
                    lastName,
                    email,
                    addressStreet1,
                    addressStreet2,
                    addressCity,
                    addressState,
                    addressPostalCode,
                    addressCountry,
                    sendWyrePhoneTransformer(
                        phone = phone,
                        countryCode = addressCountry
                    ),
                    reduxState.walletGroupOneToManyIds(action.walletGroupId)
                        .walletAccountId,
                    fiatCurrency.name,
                ).first.also {
                    checkoutUrl = it
                }
                // The state is returned unmodified, and nothing follows it in the pair.
                reduxState to null
            }
        }
}
