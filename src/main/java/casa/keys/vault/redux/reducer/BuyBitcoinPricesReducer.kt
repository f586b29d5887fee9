/*
 * Refreshes the current bitcoin fiat price held in CasaReduxState when the app returns to the
 * foreground or an UpdateCoinPricesAction arrives. The reduces check runs first: it rejects other
 * state types and any request made within 60 seconds of the last stamp. reduce then fetches the
 * price, stores it with a fresh stamp and copies internetConnected. If the fetch fails, the old
 * prices are kept.
 */
package casa.keys.vault.redux.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.data.BitcoinPriceApiClientImpl
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.AppMovedToForegroundAction
import casa.keys.vault.redux.impl.action.UpdateCoinPricesAction
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.joda.time.DateTime

class BuyBitcoinPricesReducer(
    private val bitcoinPriceApiClient: BitcoinPriceApiClientImpl,
    private val repository: Repository) : Reducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        if (reduxState !is CasaReduxState) {
            return false
        }
        // With prices stamped 30 seconds ago, stamp plus 60 seconds is still ahead of now, so the
        // action is ignored. At 61 seconds it has passed, and the action type decides.
        if (reduxState.bitcoinHistoricalPricesCreatedAt != null) {
            if (!reduxState.bitcoinHistoricalPricesCreatedAt!!.plusSeconds(60).isBeforeNow) {
                // ehh we can keep the historical prices four a min
                return false
            }
        }
        return action is AppMovedToForegroundAction ||
                action is UpdateCoinPricesAction
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> = supervisorScope {
        // A state that is not CasaReduxState counts as connected. The flag is only read from the
        // state and carried forward, never probed.
        val networkEnabled: Boolean = if (reduxState is CasaReduxState) (reduxState.internetConnected) else true
        try {
            // Inside supervisorScope, a failing fetch does not cancel the scope. Its exception
            // surfaces at await and reaches the catch below.
            val currentPriceD = async { bitcoinPriceApiClient.getCurrentPrice() }
            if (reduxState is CasaReduxState) {
                val currentCoinPrice = currentPriceD.await()
                return@supervisorScope reduxState.copy(
                    bitcoinHistoricalPricesCreatedAt = DateTime.now(),
                    fiatPrices = currentCoinPrice,
                    internetConnected = networkEnabled
                ) to null
            } else {
                return@supervisorScope reduxState!! to null
            }
        } catch (e: Exception) {
            // After a failure the old prices stay as they are; only internetConnected is updated.
            logger.error(e.safeMessage, e)
        }
        (reduxState as? CasaReduxState ?: CasaReduxState()
                ).copy(internetConnected = networkEnabled) to null
    }

    /**
     * Supplies the logger that the catch block uses.
     */
    companion object : LoggerCompanion(BuyBitcoinPricesReducer::class)
}
