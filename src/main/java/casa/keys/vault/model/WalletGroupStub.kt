/*
 * Holds only the user id and device group id of a wallet group.
 */
package casa.keys.vault.model

data class WalletGroupStub(
    val userId: String,
    val deviceGroupId: String
)
