/*
 * Defines the contract between the wallet list logic and its screen. A `Factory` builds the logic
 * from app state, repository, display and a coroutine dispatcher. The logic pushes rows and a USD
 * total to `Display.onUiData` and asks the display for navigation. Rows mix section headers and
 * wallet group entries under a shared base type.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import java.math.BigInteger
import kotlinx.coroutines.CoroutineDispatcher

interface WalletsListLogic {

    interface Factory {
        fun get(
            appState: AppState,
            repository: Repository,
            display: Display,
            mainCoroutineDispatcher: CoroutineDispatcher
        ): WalletsListLogic
    }

    interface Display {
        fun onUiData(displayModels: List<DisplayModel>, totalUsd: BigInteger)
        fun transitionToSecurityReview(deviceGroupId: String)
        fun transitionToTransferFunds(deviceGroupId: String)
        fun transitionToWalletDetail(
            walletGroupId: String,
            deviceGroupId: String,
            coin: Coin,
            walletAccountId: String,
            addlBalancesDetected: Boolean,
            canCreateTx: Boolean,
            isExpired: Boolean
        )
    }

    /**
     * Common base type, so a single list passed to `onUiData` can hold both section headers and
     * wallet rows.
     */
    abstract class DisplayModel

    /**
     * `addlBalancesDetected`, `balance` and `pendingBalance` are `var`s, so they can change after
     * construction. `balance` starts as null and `pendingBalance` starts as false. Because this is
     * a data class, these fields also take part in `equals` and `copy`.
     */
    data class WalletGroupDisplayModel(
        val walletGroupId: String,
        val coin: Coin,
        val deviceGroupId: String,
        val walletAccountId: String,
        val isCompromised: Boolean,
        val needsRecovery: Boolean,
        var addlBalancesDetected: Boolean = false,
        var balance: BigInteger? = null,
        var pendingBalance: Boolean? = false,
        val pendingCosignerSig: Boolean?,
        val canCreateTx: Boolean = false,
        val isExpired: Boolean = false
    ) : DisplayModel()

    data class SectionDisplayModel(
        val name: String?,
        val isOwned: Boolean
    ) : DisplayModel()


    /**
     * `create` has an empty default body, so implementations may skip it. `onSelectWallet` has no
     * default and must be implemented.
     */
    fun create() {}
    fun onSelectWallet(walletGroupDisplayModel: WalletGroupDisplayModel)
}
