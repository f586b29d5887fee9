/*
 * Handles two actions on a CasaReduxState. For BuyBitcoinOpenAction it works inside withApiToken
 * and fetches the account and ACH limits concurrently with the current fiat prices. It then stores
 * all three, plus the time the limits were stored. For BitcoinHistoricalPricesUpdated it only
 * records the action's time. reduces accepts both actions whatever the state type, so a state that
 * is not a CasaReduxState reaches reduce and is rejected there with an IllegalStateException.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.BitcoinPriceApiClient
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BitcoinHistoricalPricesUpdated
import casa.keys.vault.redux.impl.action.BuyBitcoinOpenAction
import casa.keys.vault.toolbox.withApiToken

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

import org.joda.time.DateTime

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class BuyBitcoinOpenReducer(
    private val coin: Coin,
    private val bitcoinPriceApiClient: BitcoinPriceApiClient,
    private val sendWyreApiClient: SendWyreApiClient,
    private val repository: Repository,
) : Reducer() {

    companion object : LoggerCompanion(BuyBitcoinOpenReducer::class) {
        const val HISTORICAL_PRICE_DATA: String = "historical_price_data"
    }

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        action is BuyBitcoinOpenAction || action is BitcoinHistoricalPricesUpdated

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action is BuyBitcoinOpenAction && reduxState is CasaReduxState) {
            return withApiToken(reduxState) {
                // supervisorScope stops a failure in one async from cancelling its sibling, and
                // that failure is rethrown when its result is awaited. If getCurrentPrice throws,
                // the block fails and both pending children are cancelled.
                supervisorScope {
                    // account and ACH limits load in parallel with the current price
                    val accountD = async { sendWyreApiClient.getAccount().first }
                    val achLimitsD = async { sendWyreApiClient.getAchLimits().first }
                    val fiatPrices = bitcoinPriceApiClient.getCurrentPrice()
                    logger.debug("fiatPrices: $fiatPrices")

                    // Arguments are evaluated left to right, so DateTime.now() is read only after
                    // both awaits have finished. That makes the timestamp mark when the limits
                    // actually arrived.
                    reduxState.copy(
                        fiatPrices = fiatPrices,
                        sendWyreAccount = accountD.await(),
                        sendWyreAccountLimits = achLimitsD.await(),
                        sendWyreAccountLimitsCreatedAt = DateTime.now()
                    ) to null
                }
            }

        } else if (action is BitcoinHistoricalPricesUpdated && reduxState is CasaReduxState) {
            // Only the action's time is copied into the state, and no other field changes.
            return reduxState.copy(bitcoinHistoricalPricesCreatedAt = action.time) to null

        } else {
            throw IllegalStateException("can't handle $action with $reduxState")
        }
    }
}
