/*
 * Decides which screen opens when a wallet group is picked from the wallet list, based on the
 * group's flags. It chooses among transfer funds, security review and wallet detail. All
 * navigation goes through the display callbacks. The companion object acts as the factory that
 * builds each instance from the app state, repository, display and dispatcher.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Repository
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WalletsListLogicImpl(
        val display: WalletsListLogic.Display,
        val repository: Repository,
        val mainCoroutineDispatcher: CoroutineDispatcher,
        val appState: AppState
) : WalletsListLogic {
    companion object : WalletsListLogic.Factory {
        val logger: Logger = LoggerFactory.getLogger(WalletsListLogicImpl::class.java)

        /**
         * Shared error handler that logs the exception's message and stack trace at error level
         * and does not rethrow, so callers that pass it keep running.
         */
        val failure: (Exception) -> Unit = { throwable: Exception ->
            logger.error(throwable.message, throwable)
        }

        /**
         * Builds a fresh instance on every call and passes the arguments by name, so no instance
         * is reused between callers.
         */
        override fun get(appState: AppState, repository: Repository, display: WalletsListLogic.Display, mainCoroutineDispatcher: CoroutineDispatcher): WalletsListLogicImpl {
            return WalletsListLogicImpl(
                    display = display,
                    repository = repository,
                    mainCoroutineDispatcher = mainCoroutineDispatcher,
                    appState = appState)
        }
    }

    /**
     * Created lazily on first access. Because it is a supervisor job, one failing child coroutine
     * does not cancel its siblings or the job itself.
     */
    val supervisorJob: CompletableJob by lazy { SupervisorJob() }

    val coroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }

    override fun create() {
        super.create()
    }

    override fun onSelectWallet(walletGroupDisplayModel: WalletsListLogic.WalletGroupDisplayModel) {
        // Branch order sets the priority. A group with both needsRecovery and isCompromised true
        // goes to transfer funds, never to security review.
        when {
            walletGroupDisplayModel.needsRecovery -> {
                display.transitionToTransferFunds(walletGroupDisplayModel.deviceGroupId)
            }
            walletGroupDisplayModel.isCompromised -> {
                display.transitionToSecurityReview(walletGroupDisplayModel.deviceGroupId)
            }
            else -> {
                // Only groups with neither flag set reach wallet detail, which receives the
                // model's identifiers, coin and status flags.
                display.transitionToWalletDetail(
                        walletGroupId = walletGroupDisplayModel.walletGroupId,
                        deviceGroupId = walletGroupDisplayModel.deviceGroupId,
                        coin = walletGroupDisplayModel.coin,
                        walletAccountId = walletGroupDisplayModel.walletAccountId,
                        addlBalancesDetected = walletGroupDisplayModel.addlBalancesDetected,
                        canCreateTx = walletGroupDisplayModel.canCreateTx,
                        isExpired = walletGroupDisplayModel.isExpired
                )
            }
        }
    }

}
