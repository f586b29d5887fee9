/*
 * Derives wallet-account display data from the app's Redux state: titles, which account actions to
 * offer, whether sending is allowed, whether to suggest UTXO consolidation, address validity and
 * payment URIs. Most functions take a CasaReduxState and a wallet account or group id, then
 * resolve the related wallet group, device group and optional sub-account collection through the
 * state's lookup helpers. Each function reads state and returns a value without changing it, so
 * callers can use them in any order.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Name
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.data.toCoin
import casa.keys.vault.logic.BitcoinAddressLogicImpl
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.CasaReduxState

import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.kethereum.erc681.ERC681
import org.kethereum.erc681.generateURL

object WalletAccountComposite {

    /**
     * A missing wallet group yields an empty explicit name paired with Bitcoin, and an unknown
     * coin short code also falls back to Bitcoin.
     */
    fun walletAccountTitleOld(appState: CasaReduxState, walletGroupId: String): Pair<Name, Coin> {

        val walletGroup = appState.walletGroupFromId(walletGroupId)
                ?: return Name.ExplicitName("") to Bitcoin
        val deviceGroup: DeviceGroup?
        val name: Name
        val coin = Coin.fromShortCode(walletGroup.coinType) ?: Bitcoin
        // The owner sees their own device group's display label as an explicit name, or its plain
        // label as an implicit name; anyone else sees the external display label.
        name = if (walletGroup.userId == appState.user?.id) {
            deviceGroup = appState.deviceGroupFromId(walletGroup.deviceGroupId)
            if (deviceGroup?.displayLabel != null) {
                Name.ExplicitName(deviceGroup.displayLabel!!)
            } else Name.ImplicitName(deviceGroup?.label ?: "")
        } else {
            Name.ExplicitName(walletGroup.deviceGroup?.externalDisplayLabel ?: "")
        }
        return name to coin
    }


    fun walletAccountTitle(
            appState: CasaReduxState,
            walletAccountId: String
    ): String? {
        // Without user information, fall back to a generic title.
        val (
                walletAccount,
                walletGroup,
                deviceGroup,
                walletAccountCollection
        ) = appState.walletAccountOneToMany(walletAccountId)
        // The account lookup above runs before this user check, so it happens even when no user is
        // loaded.
        val appUser = appState.user ?: return "Keyset"
        // Branches are checked in order, so a keyset not owned by the user shows its external
        // label (possibly null) even if it is archived.
        return when {
            walletGroup.userId != appUser.id -> {
                walletGroup.deviceGroup?.externalDisplayLabel
            }
            !walletAccount.active -> {
                when {
                    // A null collection means the primary account, so "Primary" is only added when
                    // sub-accounts exist alongside it.
                    walletAccountCollection == null && walletGroup.walletAccountCollections.isNotEmpty() -> {
                        "Primary Account Archived Keyset"
                    }
                    walletAccountCollection != null -> {
                        "${walletAccountCollection.label ?: "Subaccount"} Archived Keyset"
                    }
                    else -> {
                        "Archived Keyset"
                    }
                }
            }
            walletGroup.walletAccountCollections.isNotEmpty() -> {
                if (walletAccountCollection == null) "Primary Account"
                else walletAccountCollection.label ?: "Subaccount"
            }
            else -> {
                // The title comes from the device group label and tier only when there are no
                // sub-account collections; only this branch gets the Testnet suffix.
                when (deviceGroup.label) {
                    "Key Shield",
                    "Eth Shield" -> {
                        "Key Shield"
                    }
                    "Basic Multisig" -> "Basic Multisig"
                    else -> {
                        // For example, a Silver user with an unrecognised label on TestBitcoin
                        // gets "Wallet Testnet".
                        when (appUser.tier) {
                            User.Tier.Silver -> "Wallet"
                            else -> "Single Key"
                        }
                    }
                }.run {
                    if (appState.appCoin == TestBitcoin) this + " Testnet"
                    else this
                }
            }
        }
    }

    data class WalletAccountActionOptions(
            val canAddSubAccount: Boolean,
            val canEditSubAccountName: Boolean,
            val canViewArchivedAccounts: Boolean,
            val canToggleSubAccountActive: Boolean
    ) {
        /**
         * True when at least one action is available.
         */
        val anyOption: Boolean get() = canViewArchivedAccounts || canAddSubAccount || canEditSubAccountName || canToggleSubAccountActive

        companion object {
            val AllFalse = WalletAccountActionOptions(
                    false, false, false, false
            )
        }
    }

    fun getWalletAccountOptions(
            appState: CasaReduxState,
            walletAccountId: String
    ): WalletAccountActionOptions {
        val (
                walletAccount,
                walletGroup,
                _,
                walletAccountCollection
        ) = appState.walletAccountOneToMany(walletAccountId)
        // Sub-accounts can only be added from the active primary account, never from inside a
        // collection.
        val canAddSubAccount = walletAccountCollection == null
                && walletAccount.active
                && SubAccountComposite.canAddSubAccount(appState, walletGroup.id)

        val canEditSubAccountName = walletAccountCollection != null && walletGroup.userId == appState.user?.id

        // A missing balance entry counts as zero, so hasBalance is false.
        val hasBalance = (appState.walletBalances?.get(walletAccountCollection?.id)?.combinedBalance
                ?: BigInteger.ZERO) > BigInteger.ZERO

        return WalletAccountActionOptions(
                canAddSubAccount = canAddSubAccount,
                canEditSubAccountName = canEditSubAccountName,
                canViewArchivedAccounts = walletAccount.active && if (walletAccountCollection == null) {
                    walletGroup.walletAccounts.any { !it.active }
                } else {
                    walletAccountCollection.walletAccounts?.any { !it.active } ?: false
                },
                canToggleSubAccountActive = when (walletAccountCollection?.active) {
                    true -> !hasBalance
                    false -> SubAccountComposite.canAddSubAccount(appState, walletGroup.id)
                    else -> false
                }
        )
    }


    /**
     * Returns true when the account or its group cannot be found; otherwise the owner may send,
     * and so may a user holding a SignAndCreate permission as signer on the device group.
     */
    fun userIsAllowedToSend(appState: CasaReduxState, walletAccountId: String) = appState.walletAccountFromId(walletAccountId)?.let { account ->
        appState.walletGroupFromId(account.walletGroupId)?.let { group ->
            when {
                group.userId == appState.user?.id -> true
                group.deviceGroup?.deviceGroupPermissions?.let { permissions ->
                    permissions.any { permission ->
                        permission.roleType == DeviceGroup.Permission.Role.SignAndCreate
                                && permission.signingUserId == appState.user?.id
                    }
                } ?: false -> true
                else -> false
            }
        }

    } ?: true

    /**
     * Suggests consolidation once the account holds 100 or more coins; no entry for the account
     * means no prompt.
     */
    fun shouldShowConsolidateUtxoPrompt(appState: CasaReduxState, walletAccountId: String) =
            appState.walletCoins[walletAccountId]
                    ?.let { it.count >= 100 }
                    ?: false

    fun validAddress(repository: Repository, walletAccount: WalletAccount, walletGroupId: String, changeAddressPath: Int? = null): Boolean {
        // Only Bitcoin and TestBitcoin addresses are checked; any other coin, including an unknown
        // short code, counts as valid.
        return when (Coin.fromShortCode(walletAccount.coinType)) {
            Bitcoin, TestBitcoin ->
                BitcoinAddressLogicImpl(repository).addressIsValid(walletAccount, walletGroupId, changeAddressPath)
            else -> true
        }
    }

    fun addressToInvoiceUri(address: String, walletAccount: WalletAccount, amountInSmallDenom: BigInteger?): String {
        return when (walletAccount.coinType.toCoin) {
            // Ethereum networks get an ERC-681 URL carrying the coin's chain id and the optional
            // amount in the smallest unit.
            Ethereum -> {
                ERC681(
                        address = address,
                        chainID = Ethereum.chainId?.toLong(),
                        value = amountInSmallDenom
                ).generateURL()
            }
            TestEthereum -> {
                ERC681(
                        address = address,
                        chainID = TestEthereum.chainId?.toLong(),
                        value = amountInSmallDenom
                ).generateURL()
            }
            else -> {
                // Amount is given in satoshis and written out in BTC
                "bitcoin:$address"
                        .let { uri -> amountInSmallDenom?.let { uri + "?amount=${DecimalFormat("###########0.########", DecimalFormatSymbols(Locale.US)).format(BigDecimal(amountInSmallDenom).divide(BigDecimal.valueOf(100000000L)))}" } ?: uri }
            }

        }
    }
}
