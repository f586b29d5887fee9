/*
 * Defines Moshi-serialisable data classes for a transaction and its related records, centred on
 * CasaTx, which pairs the raw txData string with a parsed Tx and an optional UTXO lookup, PSBT,
 * keys, addresses and metadata. Most nested types only hold values. Utxo strips a marker from its
 * coin type, Transaction converts itself to a TxStub, and TxStub derives send direction and a
 * display amount from its total, fee and external flag.
 */
package casa.keys.vault.model

import com.squareup.moshi.JsonClass
import java.math.BigInteger
import org.joda.time.DateTime

/**
 * Every field except txData and tx defaults to null, so JSON without them still decodes, while the
 * generated adapter fails if txData or tx is absent or null.
 */
@JsonClass(generateAdapter = true)
data class CasaTx(
    val txData: String,
    val tx: Tx,
    val utxoLookup: Map<String, Utxo>? = null,
    val psbt: String? = null,

    val contractAddress: WalletAccount.Address? = null,
    val contractKeys: List<Key>? = null,
    val keys: List<Key>? = null,
    val accountAddress: WalletAccount.Address? = null,

    val txMetaData: TxMetaData? = null
) {
    /**
     * coinType is recomputed on each read by removing every "-C" occurrence from _coinType, so
     * "ABC-C" reads as "ABC"; it has no backing field, so only _coinType is read from JSON.
     */
    @JsonClass(generateAdapter = true)
    data class Utxo(
        val id: String,
        val address: String,
        val _coinType: String,
        val isChange: Boolean,
        val usedAt: String? = null,
        val keyPathAddress: Int,
        val publicKeys: List<String>,
        val lastIngestedAt: String? = null,
        val ingestLockedUntil: String,
        val createdAt: String,
        val updatedAt: String,
        val walletAccountId: String,
        val value: Long
    ) {
        // Coin type without the "-C" marker
        val coinType: String
            get() = _coinType.replace("-C", "")
    }

    @JsonClass(generateAdapter = true)
    data class Tx(
        val hash: String,
        val witnessHash: String,
        val version: Int,
        val inputs: List<Input>,
        val hex: String,
        val outputs: List<Output>? = null
    )

    @JsonClass(generateAdapter = true)
    data class Input(
        val prevout: Prevout,
        val script: String,
        val witness: String,
        val sequence: Long,
        val address: String,
    )

    @JsonClass(generateAdapter = true)
    data class Output(
        val address: String,
        val value: BigInteger
    )

    @JsonClass(generateAdapter = true)
    data class Prevout(
        val hash: String,
        val index: Int
    )

    @JsonClass(generateAdapter = true)
    data class TxStub(
        val id: String,
        val toAddress: String,
        val total: String,
        val txId: String? = null,
        val walletAccountId: String,
        val walletAccount: WalletAccount? = null,
        val recoveryWalletAccountId: Any? = null,
        val signatures: List<Transaction.Signature>? = null,
        val initiatingUserId: String? = null,
        val memo: String? = null,

        val blockDepth: Int? = null,
        val txMetaData: TxMetaData? = null,
        val isExternal: Boolean,
        val fee: BigInteger,
        val updatedAt: DateTime,
    ) {
        /**
         * Collapses a null, empty or whitespace-only memo to null, so callers need only a null
         * check; for example "  " gives null.
         */
        val memoComposite: String?
            get() = if (memo.isNullOrBlank()) { null } else memo

        // Only a positive total from an external source counts as a receive
        val isSend: Boolean
            get() = !(total.toFloat() > 0f) || !isExternal

        /**
         * Takes the magnitude of total and adds fee only when isSend holds; for example total
         * "-5000", fee 200 gives 5200, while an external total "5000" gives 5000. total must be an
         * integer string here, because toBigInteger throws NumberFormatException on "1.5".
         */
        val displayAmt: BigInteger
            get() {
                var amt = total.toBigInteger().abs()
                if (isSend) {
                    amt += this.fee
                }
                return amt
            }
    }

    /**
     * Moshi has no built-in adapter for BigInteger or Joda DateTime, so decoding this class and
     * TxStub depends on adapters for those types on the Moshi instance.
     */
    @JsonClass(generateAdapter = true)
    data class Transaction(
        val id: String,
        val toAddress: String,
        val total: String,
        val fee: BigInteger,
        val manualFeeRate: BigInteger? = null,
        val txId: String? = null,
        val changeAddressPath: Int? = null,
        val feeRate: BigInteger,
        val isExternal: Boolean,
        val createdAt: DateTime,
        val updatedAt: DateTime,
        val walletAccountId: String,
        val walletAccount: WalletAccount? = null,
        val recoveryWalletAccountId: Any? = null,
        val signatures: List<Signature>? = null,
        val initiatingUserId: String? = null,
        val memo: String? = null,
    
        val blockDepth: Int? = null,
        val txMetaData: TxMetaData? = null,
    ) {
        /**
         * Arguments go by position in TxStub's constructor order, and several are Strings, so
         * reordering either parameter list could still compile yet swap values; each read builds a
         * new TxStub.
         */
        val stub: TxStub
            get() = TxStub(
                id, toAddress, total, txId, walletAccountId, walletAccount, recoveryWalletAccountId, signatures, initiatingUserId, memo,
                blockDepth, txMetaData, isExternal, fee, updatedAt
            )

        /**
         * A Signature can hold a Transaction that holds signatures again, so nested JSON may
         * recurse through these nullable links.
         */
        @JsonClass(generateAdapter = true)
        data class Signature(
            val createdAt: DateTime,
            val deviceType: String? = null,
            val id: String,
            val key: Key? = null,
            val keyId: String? = null,
            val signedData: Any? = null,
            val transactionId: String? = null,
            val transaction: Transaction? = null,
            val updatedAt: String,
            val signingUserId: String? = null,
            val isTwoFactor: Boolean? = false,
            val recoveryRequests: List<RecoveryRequest>? = null,
            val link: String? = null
        )
    }

    @JsonClass(generateAdapter = true)
    data class TxMetaData(
        val txType: String,
        val refundReceiver: String? = null,
        val oldAddressesToRemove: List<String>? = null,
        val newAddressesToAdd: List<String>? = null,
        val baseGas: BigInteger? = null,     // gas costs not dependent on the execution
        val gasPrice: BigInteger? = null,
        val safeTxGas: BigInteger? = null,   // gas that should be used for the safe transaction
        val nonce: BigInteger? = null,
        val chainId: BigInteger? = null

    )
}
