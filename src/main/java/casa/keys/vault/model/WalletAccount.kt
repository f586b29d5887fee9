/*
 * Holds one wallet account record with its receiving and change addresses, key path parts, keys
 * and recovery transactions, and derives views of it: a coin type without "-C", the recovery
 * transactions not yet given a transaction id, and a looser match that checks only identity and
 * timestamps.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class WalletAccount(
    val active: Boolean,
    val changeAddress: Address? = null,
    val changeAddressId: String? = null,
    val _coinType: String,
    val createdAt: DateTime,
    val currentAddress: Address? = null,
    val currentAddressId: String? = null,
    val id: String,
    val keyPathAccount: Int,
    val keyPathCoinType: Int? = null,
    val keyPathPurpose: Int,
    val keys: List<Key>? = null,
    val label: String,
    val maxChangeAddressPath: Int?= null,
    val maxReceivingAddressPath: Int?= null,
    val requiredSignatures: Int,
    val updatedAt: String,
    val walletGroupId: String,
    val walletAccountCollectionId: String? = null,
    val recoveryTransactions: List<CasaTx.Transaction>? = null,
    val walletGroup: WalletGroupStub? = null,
    val keyPathPurposeIsHardened: Boolean = false,
) {
    /**
     * Every "-C" is removed, not only a trailing one, so "X-C" becomes "X".
     */
    val coinType get() = _coinType.replace("-C", "")

    /**
     * A null recoveryTransactions list gives an empty list, never null.
     */
    val pendingRecoveryTransactions
        get() = recoveryTransactions?.filter { it.txId == null } ?: emptyList()

    /**
     * Unlike the data-class equals, changes in label, keys, addresses or activity are ignored
     * here.
     */
    fun softEquals(other: WalletAccount): Boolean {
        return this.id == other.id &&
                this.updatedAt == other.updatedAt &&
                this.createdAt == other.createdAt &&
                this.currentAddressId == other.currentAddressId &&
                this.walletAccountCollectionId == other.walletAccountCollectionId
    }

    data class Address(
        val address: String,
        val _coinType: String,
        val createdAt: String,
        val id: String,
        val ingestLockedUntil: String,
        val isChange: Boolean,
        val keyPathAddress: Int,
        val lastIngestedAt: Any? = null,
        val publicKeys: List<String>,
        val updatedAt: String,
        val usedAt: Any? = null,
        val walletAccountId: String
    ) {
        /**
         * Strips the suffix the same way as the account's coinType.
         */
        val coinType get() = _coinType.replace("-C", "")
    }
}
