/*
 * Answers sub-account questions for wallet groups held in the Redux state: whether one may be
 * added, whether active or inactive ones exist, and lookup of one collection by id. Each query
 * first resolves the wallet group and returns false or null when it is absent.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.CasaReduxState
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object SubAccountComposite {

    val logger: Logger by lazy { LoggerFactory.getLogger(SubAccountComposite::class.java) }

    var testBitcoinSubAccountsEnabled = false

    /**
     * Requires that the current user owns the group, that the coin is not test Bitcoin unless
     * testBitcoinSubAccountsEnabled is set, and that there are fewer active sub-accounts than the
     * Platinum limit for "Key Shield" or the Gold limit for "Basic Multisig"; any other label
     * gives false.
     */
    fun canAddSubAccount(appState: CasaReduxState, walletGroupId: String): Boolean {
        val walletGroup = appState.walletGroupFromId(walletGroupId) ?: return false
        val deviceGroup = appState.deviceGroupFromId(walletGroup.deviceGroupId) ?: return false
        val activeSubAccounts = walletGroup.walletAccountCollections.filter { it.active }
        return walletGroup.userId == appState.user?.id && (walletGroup.coinType != TestBitcoin.shortCode || testBitcoinSubAccountsEnabled) &&
                ((activeSubAccounts.size < User.Tier.Platinum.numSubAccounts && deviceGroup.label == "Key Shield") ||
                        (activeSubAccounts.size < User.Tier.Gold.numSubAccounts && deviceGroup.label == "Basic Multisig"))
    }

    fun hasActiveSubAccounts(appState: CasaReduxState, walletGroupId: String) =
        appState.walletGroupFromId(walletGroupId)?.walletAccountCollections?.any { it.active } ?: false

    fun hasActiveSubAccounts(appState: CasaReduxState, deviceGroupId: String, coin: Coin) =
        appState.walletGroupFromCoinAndDeviceGroupId(deviceGroupId, coin)?.walletAccountCollections?.any { it.active } ?: false

    /**
     * True only when at least one collection is inactive and the stored flag is set; an absent
     * flag reads as false.
     */
    fun shouldDisplayInactiveSubAccounts(appState: CasaReduxState, repository: Repository, deviceGroupId: String, coin: Coin) =
        appState.walletGroupFromCoinAndDeviceGroupId(deviceGroupId, coin)?.walletAccountCollections?.any { !it.active } == true &&
                repository.getBoolean("should_display_inactive_subaccounts") ?: false

    fun walletAccountCollection(appState: CasaReduxState, walletGroupId: String, walletAccountCollectionId: String) =
        appState.walletGroupFromId(walletGroupId)?.walletAccountCollections?.firstOrNull { it.id == walletAccountCollectionId }
}
