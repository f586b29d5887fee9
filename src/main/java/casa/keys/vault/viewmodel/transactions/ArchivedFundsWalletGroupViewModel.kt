/*
 * Builds the archived-account list for one wallet account's screen. setup stores the id and
 * rebuilds only when the id is new or changed. updateUiState reads the account's one-to-many
 * composite and lists at most one inactive account from its collection, followed by every inactive
 * account of its wallet group, newest first. Dates and balances are formatted by the companion
 * helpers, which read global app state.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToMany
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.BaseReduxViewModel
import java.math.BigInteger
import org.joda.time.DateTime

@Suppress("TooManyFunctions")
class ArchivedFundsWalletGroupViewModel : BaseReduxViewModel() {

    /**
     * Must be set through setup before updateUiState runs, or reading it throws.
     */
    lateinit var walletAccountId: String
    var title: String? = null
    var archivedAcccounts: List<ArchivedAccountModel> = listOf()

    fun setup(waId: String) {
        if (!this::walletAccountId.isInitialized || waId != walletAccountId) {
            walletAccountId = waId
            updateUiState()
        }
    }

    override fun updateUiState() {
        val nullableOneToMany =
            Dispatcher.instance?.appState?.safeWalletAccountOneToMany(walletAccountId)

        // The list is cleared first, so a missing composite leaves it empty rather than holding
        // stale entries.
        archivedAcccounts = listOf()
        safeLet(nullableOneToMany) { oneToMany ->
            val deviceGroupId = oneToMany.deviceGroup.id
            title = oneToMany.walletAccountCollection?.label
            // Only the newest archived account of the collection is listed
            oneToMany.walletAccountCollection?.walletAccounts?.filter { !it.active }
                ?.sortedByDescending { wa -> wa.createdAt }?.firstOrNull()?.let { wa ->
                    archivedAcccounts = listOf(
                        ArchivedAccountModel(
                            wa.id,
                            getDateStringForWalletAccount(wa),
                            getBalanceStringForWalletAccount(wa, deviceGroupId)
                        )
                    )
                }
            val singleAccounts =
                oneToMany.walletGroup.walletAccounts
                    .filter { !it.active }
                    .sortedByDescending { wa -> wa.createdAt }
                    .map { wa ->
                        ArchivedAccountModel(
                            wa.id,
                            getDateStringForWalletAccount(wa),
                            getBalanceStringForWalletAccount(wa, deviceGroupId)
                        )
                    }
            archivedAcccounts += singleAccounts
        }
    }

    companion object {
        /**
         * Shows when the account was last updated. DateTime.parse expects an ISO-style string and
         * throws on a malformed one.
         */
        fun getDateStringForWalletAccount(
            walletAccount: WalletAccount
        ): String =
            DateTime.parse(walletAccount.updatedAt).toFullDateAndTimeWithDot()

        /**
         * Returns null for a missing, zero or negative balance, so no amount is shown. For
         * example, a combinedBalance of 0 yields null, while 1500 yields the display string built
         * for the given device group.
         */
        fun getBalanceStringForWalletAccount(
            walletAccount: WalletAccount,
            deviceGroupId: String
        ): String? {
            val balance = appState
                ?.walletBalances
                ?.get(walletAccount.id)
                ?.combinedBalance

            // Only a missing balance is logged, and a zero balance returns null silently.
            if (balance == null) {
                logger.error("could not get balance for ${walletAccount.id}")
            }

            return balance?.takeIf { it > BigInteger.ZERO }?.let {
                Dispatcher.balanceComposite?.hideAwareBalanceDisplay(
                    it,
                    deviceGroupId
                )
            }
        }
    }
}
