/*
 * Groups wallet accounts under a wallet group id, with an optional label, an active flag and
 * Joda-Time timestamps.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class WalletAccountCollection(
    val id: String,
    val label: String? = null,
    val walletGroupId: String,
    val active: Boolean,
    val walletAccounts: List<WalletAccount>,
    val createdAt: DateTime,
    val updatedAt: DateTime,
)
