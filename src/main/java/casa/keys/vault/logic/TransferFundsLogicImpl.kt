/*
 * Gathers the recovery transactions of one device group, shows them on a display, and sends a
 * chosen one on to signing. `show` loads all wallet groups asynchronously, keeps the ones matching
 * this group and allowed coins, and turns each recovery transaction into a `DisplayModel`.
 * `onSelectRecoveryTx` loads the chosen model's wallet account to build the signing transition.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.logic.TransferFundsLogic.DisplayModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TransferFundsLogicImpl(
    val display: TransferFundsLogic.Display,
    val repository: Repository,
    val deviceGroupId: String
) : TransferFundsLogic {

    companion object : TransferFundsLogic.Factory {
        val logger: Logger = LoggerFactory.getLogger(TransferFundsLogicImpl::class.java)

        override fun get(
            deviceGroupId: String,
            display: TransferFundsLogic.Display,
            repository: Repository
        ): TransferFundsLogic {
            // The factory takes its arguments in a different order from the constructor and
            // reorders them here.
            return TransferFundsLogicImpl(display, repository, deviceGroupId)
        }
    }

    override fun show() {
        display.onBeginUpdating()
        repository.getWalletGroups({ allWalletGroups ->
            val displayModels = mutableListOf<DisplayModel>()

            // A missing setting counts as false, so only Bitcoin groups pass the next filter.
            val showTestnet = repository.getBoolean("display_testnet") ?: false
            allWalletGroups
                .filter { it.deviceGroupId == this.deviceGroupId }
                .filter { showTestnet || it.coinType == Bitcoin.shortCode }
                .forEach { wg ->
                    val coin = Coin.fromShortCode(wg.coinType)!!
                    // Only the first wallet account of each group is read, and a group with none
                    // adds no rows.
                    val wa = wg.walletAccounts.firstOrNull()
                    wa?.recoveryTransactions?.forEach { rt ->
                        displayModels += DisplayModel(
                            coin,
                            rt.total.toBigInteger().abs(),
                            rt.txId != null,
                            rt.walletAccountId,
                            deviceGroupId,
                            rt.id
                        )
                    }
                }

            // `done` is `rt.txId != null` from above, so two models that both have a txId lead to
            // `onNothingToDisplay`. When the list is shown, finished rows stay in it.
            val hasRecoveryTxs = displayModels.any { !it.done }
            if (hasRecoveryTxs) {
                display.displayModels(displayModels)
            } else {
                display.onNothingToDisplay()
            }
        }, {
            // A failure is logged and the display is told there is nothing to show.
            logger.error(it.message, it)
            display.onNothingToDisplay()
        })
    }

    override fun onSelectRecoveryTx(displayModel: TransferFundsLogic.DisplayModel) {
        repository.getWalletAccount(displayModel.walletAccountId, { wa ->
            val keyA = wa.keys?.firstOrNull { it.locationType == "a" }
            // `keyA?.id` is null when the account has no key with location type "a".
            display.transitionToSignDisplay(displayModel.coin.shortCode, displayModel.recoveryTxId, wa.keyPathAccount, keyA?.id, deviceGroupId)
        }, {
            // On failure the error is only logged and the display gets no call.
            logger.error(it.message, it)
        })
    }
}
