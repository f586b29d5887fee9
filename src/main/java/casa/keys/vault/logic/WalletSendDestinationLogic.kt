/*
 * Declares the contract for picking a send destination. Factory builds the logic from a display,
 * app state, repository, device group, coin and main coroutine context. refresh returns a Deferred
 * for callers to await, and a selection arrives as a TransactionComposite display model. The
 * Display answers with a list of destination models, a move to transaction creation with an
 * address, or an address verification error.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.impl.composite.TransactionComposite
import kotlinx.coroutines.Deferred
import kotlin.coroutines.CoroutineContext

interface WalletSendDestinationLogic {
    fun refresh(): Deferred<Unit>
    fun onWalletGroupSelected(displayDestinationModel: TransactionComposite.InternalDestinationDisplayModel)

    interface Display {
        fun displayDestination(displayDestinationModels: List<DisplayDestinationModel>)
        fun transitionToTxCreate(address: String)

        fun showAddressVerificationError()
    }

    /**
     * walletAccountId may be null, and displayNamePair defaults to null when no name is given.
     */
    data class DisplayDestinationModel(
        val enabled: Boolean,
        val coin: Coin,
        val walletGroupId: String,
        val deviceGroupId: String,
        val walletAccountId: String?,
        val displayNamePair: Pair<String, String?>? = null
    )

    /**
     * Because it is a fun interface, a lambda can serve as the factory.
     */
    fun interface Factory {
        fun get(
            display: Display,
            appState: AppState,
            repository: Repository,
            deviceGroupId: String,
            coin: Coin,
            mainCoroutineContext: CoroutineContext
        ): WalletSendDestinationLogic
    }
}
