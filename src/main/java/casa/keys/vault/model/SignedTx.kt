/*
 * Holds a signed payload together with the transaction, key id and device type behind it.
 */
package casa.keys.vault.model

data class SignedTx(
    val createdAt: String,
    val deviceType: String,
    val id: String,
    val keyId: String,
    val signedData: String,
    val transaction: CasaTx.Transaction,
    val transactionId: String,
    val updatedAt: String
)
