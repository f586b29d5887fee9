/*
 * BalanceComposite turns Redux state and the Repository flag store into balance display strings
 * and balance status flags. Display strings depend on the "hide_assets" flag and on
 * tempUnHiddenDeviceGroupId, which lets one device group show its balance while hiding is on. Each
 * status method checks the same things in the same order and returns the first match: inactive
 * accounts holding more than MIN_SATS_BALANCE, then purchases with status "PENDING", then balances
 * with pending funds. The transfer checks and the funding-origin search read walletBalances by id
 * in the same way. Nothing is cached, so every call reads the current state.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.KeysetLabel
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.hasPending
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.toPrettyDate

import java.math.BigInteger

import org.joda.time.DateTime

object BalanceComposite : LoggerCompanion(BalanceComposite::class) {

    // Inactive wallet accounts holding more than this many sats are treated as having an archived balance
    private val MIN_SATS_BALANCE: BigInteger = BigInteger.valueOf(2000)

    /**
     * When hide_assets is false or null, this formats the amount with the account's own coin,
     * falls back to Bitcoin for an unknown short code, and appends the raw coinType. When hiding
     * is on, it delegates with the account's device group, so the appCoin is used there instead of
     * the account's coin.
     */
    fun hideAwareBalanceDisplayByWalletAccountId(
            appState: CasaReduxState,
            repository: Repository,
            balanceInSats: BigInteger,
            walletAccountId: String
    ): String {
        return if (repository.getBoolean("hide_assets") != true)
            appState.walletAccountFromId(walletAccountId)?.let { it ->
                val coin = Coin.fromShortCode(it.coinType) ?: Bitcoin
                val formattedCurrency = CurrencyFormatter.format(balanceInSats, coin)
                "$formattedCurrency ${it.coinType}"
            } ?: throw IllegalStateException(
                    "could not get wallet account from $walletAccountId",
            )
        else
            hideAwareBalanceDisplay(
                    appState = appState,
                    repository = repository,
                    balanceInSats = balanceInSats,
                    deviceGroupId = appState.walletAccountOneToManyIds(
                            walletAccountId = walletAccountId
                    ).deviceGroupId
            )
    }

    /**
     * This is a non-throwing wrapper: it logs any Exception from the lookup or formatting,
     * including the missing-account case, and returns null.
     */
    fun safeHideAwareBalanceDisplayByWalletAccountId(
            appState: CasaReduxState,
            repository: Repository,
            balanceInSats: BigInteger,
            walletAccountId: String
    ): String? {
        return try { hideAwareBalanceDisplayByWalletAccountId(appState, repository, balanceInSats, walletAccountId) }
        catch (ex: Exception) { logger.error("Failed to get balance display: ", ex.message); null }
    }

    /**
     * For view layer, use this to determine wallet account balance display
     *
     */
    fun hideAwareBalanceDisplay(
            appState: CasaReduxState,
            repository: Repository,
            balanceInSats: BigInteger,
            deviceGroupId: String,
            walletAccountIsActive: Boolean = true
    ): String {
        val hideBalance = repository.getBoolean("hide_assets") == true
        // With hiding on, the balance is masked unless this device group is the temporarily
        // unhidden one. For example, with temp id "A", group "B" gets "****** BTC"-style output
        // and group "A" gets the formatted amount. With hiding off, the amount is always
        // formatted.
        return if (hideBalance && appState.tempUnHiddenDeviceGroupId == null)
            "****** ${appState.appCoin.shortCode}"
        else if (hideBalance && appState.tempUnHiddenDeviceGroupId != deviceGroupId)
            "****** ${appState.appCoin.shortCode}"
        else formatCurrency(appState, balanceInSats)
    }

    fun balancesAreHidden(
            repository: Repository
    ): Boolean? {
        // This passes the nullable flag through unchanged; the other methods here treat only an
        // explicit true as hidden.
        return repository.getBoolean("hide_assets")
    }

    private fun formatCurrency(appState: CasaReduxState, balanceInSats: BigInteger): String {
        // This always uses appState.appCoin for both the formatting and the suffix, never the coin
        // of a particular account.
        return "${CurrencyFormatter.format(balanceInSats, appState.appCoin)} ${appState.appCoin.shortCode}"
    }

    /**
     * The result is true when the device group's wallet group for appCoinStr has a positive
     * combined balance. Failing that, it is true when any account in that wallet group has
     * positive funds or a non-empty transaction list.
     */
    fun deviceGroupHasReceivedTx(appState: CasaReduxState, deviceGroupId: String): Boolean {
        val thisDeviceGroup = appState.deviceGroupFromId(deviceGroupId) ?: return false
        val thisWalletGroup =
                thisDeviceGroup.walletGroups.find { it.coinType == appState.appCoinStr } ?: return false
        val walletBalances = appState.walletBalances

        // A missing walletBalances entry for the wallet group itself gives false, even when its
        // accounts have transactions.
        if (walletBalances != null && walletBalances.containsKey(thisWalletGroup.id)) {
            val wbCombinedBalance = walletBalances[thisWalletGroup.id]?.combinedBalance
                    ?: BigInteger.ZERO
            return if (wbCombinedBalance > BigInteger.ZERO) {
                true
            } else {
                // Accounts come from the flat appState.walletAccounts list and are matched to this
                // group by walletGroupId, so accounts absent from that list are ignored.
                val hasTx = ((appState.walletAccounts ?: listOf()).any { walletAccount ->
                    val hasWalletAccountReceivedTx = walletAccount.walletGroupId == thisWalletGroup.id
                    val wbBalance = walletBalances[walletAccount.id]?.combinedBalance ?: BigInteger.ZERO
                    val receivedFunds = wbBalance > BigInteger.ZERO
                    val hasTransactions = (appState.transactions[walletAccount.id]?.isEmpty() == false)
                    hasWalletAccountReceivedTx && (receivedFunds || hasTransactions)
                })
                hasTx
            }
        } else {
            return false
        }
    }

    /**
     * Accounts from every collection and from the group's top level are merged into one list, so
     * all three checks cover the whole wallet group.
     */
    fun walletGroupBalanceState(
        appState: CasaReduxState,
        walletGroupId: String
    ): BalanceState? {
        val wasAccounts = ArrayList<WalletAccount>()
        val walletGroup = appState.walletGroupFromId(walletGroupId) ?: return null

        val topWas = walletGroup.walletAccounts
        val wasAndWacs: MutableList<WalletAccount> =
                walletGroup.walletAccountCollections.flatMap { it.walletAccounts }.toMutableList()
        wasAndWacs.addAll(topWas)
        wasAccounts.addAll(wasAndWacs)

        // The archived check runs first, so an inactive account holding more than 2000 sats wins
        // over any pending purchase or receive in the group.
        val walletAccountsWithExistingBalance = wasAccounts.filter { !it.active }
        walletAccountsWithExistingBalance.forEach {
            val arhcivedBalance = appState.walletBalances?.get(it.id)?.final_balance
            if (arhcivedBalance != null && arhcivedBalance > MIN_SATS_BALANCE) {
                return BalanceState.ArchivedBalance
            }
        }

        for (wa in wasAccounts) {
            // The status must equal "PENDING" exactly; a null purchase history skips this check.
            appState.buyBitcoinTxHistory?.let { purchases ->
                val purchaseInProgress = purchases.any {
                    it.walletAccountId == wa.id &&
                        it.status == "PENDING"
                }
                if (purchaseInProgress) {
                    return BalanceState.PendingPurchase
                }
            }
        }

        for (wa in wasAccounts) {
            // An account without a walletBalances entry can never report PendingReceive.
            appState.walletBalances?.get(wa.id)?.let { wb ->
                if (wb.hasPending) {
                    return BalanceState.PendingReceive
                }
            }
        }
        return null
    }

    /**
     * This checks only the group's top-level accounts and not its collections, unlike
     * walletGroupBalanceState.
     */
    fun primaryWalletGroupNeedsTransfer(appState: CasaReduxState, walletGroupId: String): Boolean {
        val walletGroup = appState.walletGroupFromId(walletGroupId) ?: return false
        val walletAccountsWithExistingBalance = walletGroup.walletAccounts
        return listOfWalletAccountsNeedsTransfer(appState, walletAccountsWithExistingBalance)
    }

    fun walletAccountCollectionNeedsTransfer(
        appState: CasaReduxState,
        walletAccountCollectionId: String
    ): Boolean {
        val walletAccountCollection =
                appState.walletAccountCollectionFromId(walletAccountCollectionId) ?: return false
        val walletAccountsWithExistingBalance = walletAccountCollection.walletAccounts
        return listOfWalletAccountsNeedsTransfer(appState, walletAccountsWithExistingBalance)
    }

    private fun listOfWalletAccountsNeedsTransfer(
        appState: CasaReduxState,
        walletAccountsWithExistingBalance: List<WalletAccount>
    ): Boolean {
        // Only inactive accounts are considered, and accounts without a balance entry are skipped.
        // For example, a final_balance of 2500 returns true, while 2000 or a null balance does
        // not.
        val walletAccounts = walletAccountsWithExistingBalance.filter { !it.active }
        walletAccounts.forEach {
            val arhcivedBalance = appState.walletBalances?.get(it.id)?.final_balance
            if (arhcivedBalance != null && arhcivedBalance > MIN_SATS_BALANCE) {
                return true
            }
        }
        return false
    }

    /**
     * A single account has no archived check, so the result can only be a pending state or null.
     */
    fun walletAccountBalanceState(
        appState: CasaReduxState,
        walletAccountId: String
    ): BalanceState? {
        appState.buyBitcoinTxHistory?.let { purchases ->
            val purchaseInProgress = purchases.any {
                it.walletAccountId == walletAccountId &&
                    it.status == "PENDING"
            }
            if (purchaseInProgress) {
                return BalanceState.PendingPurchase
            }
        }

        appState.walletBalances?.get(walletAccountId)?.let { wb ->
            if (wb.hasPending) return BalanceState.PendingReceive
        }
        return null
    }

    /**
     * This follows the same priority as walletGroupBalanceState, but is limited to one
     * collection's accounts.
     */
    fun walletAccountCollectionBalanceState(
        appState: CasaReduxState,
        walletAccountCollectionId: String
    ): BalanceState? {
        val walletAccountCollection =
                appState.walletAccountCollectionFromId(walletAccountCollectionId) ?: return null
        walletAccountCollection.walletAccounts.filter { !it.active }
                .forEach { walletAccount ->
                    appState.walletBalances?.get(walletAccount.id)?.let { wb ->
                        val archivedBalance = wb.final_balance
                            if (archivedBalance != null && archivedBalance > MIN_SATS_BALANCE) {
                                return BalanceState.ArchivedBalance
                            }
                    }
                }

        walletAccountCollection.walletAccounts.forEach { walletAccount ->
            appState.buyBitcoinTxHistory?.let { purchases ->
                val purchaseInProgress = purchases.any {
                    it.walletAccountId == walletAccount.id &&
                        it.status == "PENDING"
                }
                if (purchaseInProgress) {
                    return BalanceState.PendingPurchase
                }
            }
        }

        walletAccountCollection.walletAccounts.forEach { walletAccount ->
            appState.walletBalances?.get(walletAccount.id)?.let { wb ->
                if (wb.hasPending) {
                    return BalanceState.PendingReceive
                }
            }
        }

        return null
    }

    enum class BalanceState {
        PendingPurchase,
        PendingReceive,
        ArchivedBalance
    }

    /**
     * Despite its name, this takes a wallet group id and inspects only that group's top-level
     * accounts, in the same archived, purchase, receive order.
     */
    fun primaryWalletAccountCollectionBalanceState(
        appState: CasaReduxState,
        walletGroupId: String
    ): BalanceState? {
        val walletGroup = appState.walletGroupFromId(walletGroupId) ?: return null
        walletGroup.walletAccounts.filter { !it.active }
                .forEach { walletAccount ->
                    appState.walletBalances?.get(walletAccount.id)?.let { wb ->
                        val archivedBalance = wb.final_balance
                            if (archivedBalance != null && archivedBalance > MIN_SATS_BALANCE) {
                                return BalanceState.ArchivedBalance
                            }
                    }
                }

        walletGroup.walletAccounts.forEach { walletAccount ->
            appState.buyBitcoinTxHistory?.let { purchases ->
                val purchaseInProgress = purchases.any {
                    it.walletAccountId == walletAccount.id &&
                            it.status == "PENDING"
                }
                if (purchaseInProgress) {
                    return BalanceState.PendingPurchase
                }
            }
        }

        walletGroup.walletAccounts.forEach { walletAccount ->
            appState.walletBalances?.get(walletAccount.id)?.let { wb ->
                if (wb.hasPending) {
                    return BalanceState.PendingReceive
                }
            }
        }

        return null
    }

    fun shouldShowKeyshieldFundNotifications(
        appState: CasaReduxState,
        repository: Repository
    ): Boolean {
        // The notice can show only on the day whose pretty-printed date equals the stored
        // "fund_reminder_date" string; a missing stored date means it never shows.
        if (DateTime().toPrettyDate() != repository.getString("fund_reminder_date")) return false
        val keyshieldTier = appState.user?.isKeyshieldTier()
        // The device group is found by the exact label "Key Shield"; if no group has that label,
        // nothing is shown.
        val keyshieldDeviceGroup = appState.deviceGroups?.find {
            it.label == "Key Shield"
        }?.walletGroups
        var shouldShowNotif = false
        safeLet(keyshieldTier, keyshieldDeviceGroup) { keyshieldTier, keyshieldWalletGroups ->
            if (keyshieldTier) {
                val isKeyshieldFunded = keyshieldWalletGroups.any {
                    val wb = appState.walletBalances?.get(it.id)
                    // A wallet group with no balance entry counts as funded, so missing balance
                    // data suppresses the notice rather than triggering it.
                    wb == null || wb.combinedBalance > BigInteger.ZERO
                }
                // The result stays false unless the safeLet block runs with a true tier and every
                // Key Shield wallet group has a balance entry with a zero or lower combined
                // balance.
                shouldShowNotif = !isKeyshieldFunded
            }
        }
        return shouldShowNotif
    }

    fun getLowestSecurityFundingOriginIdsForSendAmount(
        appState: CasaReduxState,
        sendAmount: BigInteger,
        coin: Coin
    ): WalletAccountOneToManyIds? {
        // Labels are tried from lowest to highest security, and the first active account whose
        // balance strictly exceeds sendAmount is returned. For example, with sendAmount 1000, an
        // account holding exactly 1000 is skipped.
        KeysetLabel.labelsBySecurityAscending.forEach { securityLabel ->
            val deviceGroup = appState.deviceGroups?.find {
                it.label == securityLabel
            }
            val walletGroup =
                appState.walletGroupFromCoinAndDeviceGroupId(deviceGroup?.id ?: "", coin)

            walletGroup?.walletAccounts?.filter { it.active }?.forEach { walletAccount ->
                val walletBalance = appState.walletBalances?.get(walletAccount.id)?.balance
                    ?: BigInteger.ZERO
                if (walletBalance > sendAmount) {
                    return appState.safeWalletAccountOneToManyIds(
                        walletAccountId = walletAccount.id
                    )
                }
            }
        }
        // Null means no active account under any listed label can cover the amount.
        return null
    }
}
