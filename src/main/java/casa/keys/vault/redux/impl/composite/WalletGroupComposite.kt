/*
 * Reads the Redux state passed to each call to tell whether wallet groups are cosigned and whether
 * accounts have pending purchases. Device group and wallet group queries each turn into a set of
 * wallet account ids. They then hand those ids to walletAccountPendingPurchases, the single filter
 * over the buy-bitcoin history. Both the pending check and the summed balance use that same
 * filter. No state is kept between calls, and a missing list gives false, an empty list or zero.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.safeToBigInteger
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.redux.impl.CasaReduxState
import java.math.BigInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object WalletGroupComposite {

    val logger: Logger by lazy { LoggerFactory.getLogger(WalletGroupComposite::class.java) }

    // A wallet group is a cosigning one when it belongs to a user other than the current one
    fun isCosigningWalletGroup(
        appState: CasaReduxState,
        walletGroupId: String
    ): Boolean {
        return if (appState.walletGroups != null) {
            val walletGroup =
                appState.walletGroups.find { it.id == walletGroupId }
            // A null user id, or an id that matches no group, gives false.
            if (appState.user?.id != null && walletGroup != null && appState.user.id != walletGroup.userId) {
                true
            } else false
        } else false
    }

    fun deviceGroupHasPendingPurchases(
        appState: CasaReduxState,
        deviceGroupId: String
    ): Boolean {
        // This is null when there are no device groups, when the id is unknown, or when that group
        // has no wallet group list; each of these gives false.
        val walletGroups = appState.deviceGroups?.find { it.id == deviceGroupId }?.walletGroups
        return if (walletGroups != null) {
            val walletGroupIds = walletGroups.map { it.id }.toTypedArray()
            walletGroupHasPendingPurchases(appState, *walletGroupIds)
        } else {
            false
        }
    }

    fun walletGroupHasPendingPurchases(
        appState: CasaReduxState,
        vararg walletGroupIds: String
    ): Boolean {
        // Repeated ids collapse here, and each account's membership check is a hash lookup.
        val walletGroupSet = walletGroupIds.toHashSet()
        // This is null only when the state has no wallet account list; no matching accounts leads
        // to an empty list downstream and so to false.
        val walletAccounts = appState.walletAccounts?.filter {
            walletGroupSet.contains(it.walletGroupId)
        }?.map { it.id }?.toTypedArray()
        if (walletAccounts != null) {
            return walletAccountHasPendingPurchases(appState, *walletAccounts)
        }
        return false
    }

    fun walletGroupPendingBalance(
        appState: CasaReduxState,
        vararg walletGroupIds: String
    ): BigInteger {
        val walletGroupSet = walletGroupIds.toHashSet()
        val walletAccounts = appState.walletAccounts?.filter {
            walletGroupSet.contains(it.walletGroupId)
        }?.map { it.id }?.toTypedArray()
        // If no accounts match, the fold runs over an empty list and returns zero.
        if (walletAccounts != null) {
            return walletAccountPendingBalance(appState, *walletAccounts)
        }
        return BigInteger.valueOf(0)
    }

    fun walletAccountHasPendingPurchases(
        appState: CasaReduxState,
        vararg walletAccountIds: String
    ): Boolean = walletAccountPendingPurchases(appState, *walletAccountIds).isNotEmpty()

    fun walletAccountPendingPurchases(
        appState: CasaReduxState,
        vararg walletAccountIds: String
    ): List<BuyBitcoinTx> {
        val buyBtcHistory = appState.buyBitcoinTxHistory

        return if (!buyBtcHistory.isNullOrEmpty()) {
            // Only ACH purchases with status PENDING that carry a destination amount count.
            buyBtcHistory.filter {
                it.paymentSource == "ACH"
                        && it.status != null && it.status == "PENDING"
                        && it.destinationAmount != null
                        && walletAccountIds.contains(it.walletAccountId)
            }
        } else {
            emptyList()
        }
    }

    fun walletAccountPendingBalance(
        appState: CasaReduxState,
        vararg walletAccountIds: String
    ): BigInteger = walletAccountPendingPurchases(appState, *walletAccountIds)
        .fold(BigInteger.valueOf(0)) { accumulator, next ->
            val amount: BigInteger = next.destinationAmount.safeToBigInteger() ?: BigInteger.valueOf(0)
            // When safeToBigInteger yields null the entry adds zero, so entries of 1000 and one
            // that converts to null sum to 1000.
            accumulator.add(amount)
        }
}
