/*
 * Describes a wallet group with its accounts, collections and optional device group, and derives a
 * coin type and a testnet flag from the stored code.
 */
package casa.keys.vault.model

import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum

data class WalletGroup(
    val _coinType: String,
    val createdAt: String,
    val deviceGroupId: String,
    val id: String,
    val updatedAt: String,
    val userId: String,
    val walletAccounts: List<WalletAccount>,
    var walletAccountCollections: List<WalletAccountCollection> = listOf(),
    val pendingSignatureWalletAccounts: List<WalletAccount>? = null,
    val deviceGroup: DeviceGroup? = null
) {
    init {
        // Guards against a missing value slipping past the non-null declaration
        if (walletAccountCollections == null) {
            walletAccountCollections = emptyList()
        }
    }

    /**
     * Removes every "-C" from the raw code, so "X-C" becomes "X"; a code without it comes back
     * unchanged.
     */
    val coinType get() = _coinType.replace("-C", "")

    /**
     * Compares the stripped code, so a test coin code with the "-C" suffix still counts as
     * testnet.
     */
    val isTestnet get() = coinType == TestBitcoin.shortCode || coinType == TestEthereum.shortCode

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and toString,
     * and starts false on every new instance.
     */
    var isCosigner = false
}
