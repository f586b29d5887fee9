/*
 * Derives Ethereum keys from a mnemonic, signs hashes, messages and transactions, and builds the
 * calldata for a batched Gnosis Safe owner swap. The signing methods that take a mnemonic rebuild
 * the same five-level path from a WalletAccount and pass it to privKeyFromSeed. signHash and
 * signMessage both sign through signBytes, which returns r, s and v packed into one hex string.
 * For owner swaps, getTransactionDataParams calls getTransactionParamsSwapOwnerData. That method
 * pairs swapOwner calls with encodeSwapOwnersData, packs them with encodeMetaTransaction, and the
 * result is wrapped in a multiSend call. The object holds no mutable state.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.crypto.toHexString
import casa.keys.vault.decodeHexNonStrict
import casa.keys.vault.eth.GnosisSafe
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.util.logger
import java.math.BigInteger
import org.bouncycastle.util.encoders.Hex
import org.kethereum.extensions.toBigInteger
import org.web3j.abi.DefaultFunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.TransactionEncoder

object EthereumComposite {

    /**
     * Fills both of the last two path levels, so every derivation here yields the first key under
     * the account, at index 0.
     */
    private const val addressPartDerivationPath = 0

    /**
     * Used as prevOwner when the owner being replaced is the first entry of currentOwners.
     */
    const val SENTINEL_ADDRESS = "0x0000000000000000000000000000000000000001"

    /**
     * Target of the outer transaction built by getTransactionDataParams.
     */
    const val MULTI_SEND_ADDRESS = "0xA238CBeb142c10Ef7Ad8442C6D1f9E89e07e7761"

    /**
     * v values below this get it added, for example 1 becomes 28.
     */
    private const val MIN_VALID_V_VALUE = 27

    /**
     * Hardening sets the top bit, so 44 hardened becomes 0x8000002C, which as a signed Int is
     * -2147483604; only the purpose level is passed through here.
     */
    fun getChildNumber(childNumber: Int, isHardened: Boolean): Int {
        return if (isHardened) {
            childNumber or 0x80000000.toInt()
        } else {
            childNumber
        }
    }

    /**
     * The mnemonic is split on single spaces, and a null keyPathCoinType throws before any
     * derivation.
     */
    fun deriveEthereumAddress(seedPhrase: String, walletAccount: WalletAccount): String {
        val words = seedPhrase.split(" ")
        val key = privKeyFromSeed(
            words = words,
            path = intArrayOf(
                getChildNumber(walletAccount.keyPathPurpose, walletAccount.keyPathPurposeIsHardened),
                walletAccount.keyPathCoinType ?: throw Exception("keyPathCoinType must not be null"),
                walletAccount.keyPathAccount,
                addressPartDerivationPath,
                addressPartDerivationPath,
            )
        )
        return Credentials.create(key).address
    }

    /**
     * No passphrase is used for the seed. privateKeyBytes33 is 33 bytes with a leading zero byte,
     * so its hex is 66 characters starting "00". Replacing those two characters gives "0x" plus
     * the 64-character key.
     */
    fun privKeyFromSeed(words: List<String>, path: IntArray): String {
        val seedBinary = MnemonicUtils.generateSeed(words.joinToString(" "), null)
        val masterKeypair = Bip32ECKeyPair.generateKeyPair(seedBinary)
        val walletDerivationKeyPair = Bip32ECKeyPair.deriveKeyPair(masterKeypair, path)
        return Hex.toHexString(walletDerivationKeyPair.privateKeyBytes33).replaceRange(0..1, "0x")
    }

    /**
     * The decoded hash bytes are signed as a prefixed message, so the signature covers the
     * Ethereum message prefix plus those bytes, and v receives the +4 adjustment.
     */
    fun signHash(seedPhrase: String, walletAccount: WalletAccount, txHashAsHex: String): String {
        val words = seedPhrase.split(" ")
        val key = privKeyFromSeed(
            words = words,
            path = intArrayOf(
                getChildNumber(walletAccount.keyPathPurpose, walletAccount.keyPathPurposeIsHardened),
                walletAccount.keyPathCoinType ?: throw Exception("keyPathCoinType must not be null"),
                walletAccount.keyPathAccount,
                addressPartDerivationPath,
                addressPartDerivationPath,
            )
        )
        return signBytes(key, txHashAsHex.decodeHexNonStrict())
    }

    /**
     * The message is signed as its UTF-8 bytes, and adjustV = false returns v exactly as Sign
     * produced it.
     */
    fun signMessage(privKey: String, message: String, adjustV: Boolean = true): String {
        val messageByteArray = message.toByteArray()
        return signBytes(privKey, messageByteArray, adjustV)
    }

    fun signEOATransaction(privKeySeed: String, rawTx: RawTransaction, walletAccount: WalletAccount): String {

        // wallet part - begin
        val words = privKeySeed.split(" ")
        val key = privKeyFromSeed(
            words = words,
            path = intArrayOf(
                getChildNumber(walletAccount.keyPathPurpose, walletAccount.keyPathPurposeIsHardened),
                walletAccount.keyPathCoinType ?: throw Exception("keyPathCoinType must not be null"),
                walletAccount.keyPathAccount,
                addressPartDerivationPath,
                addressPartDerivationPath,
            )
        )
        val keypair = ECKeyPair.create(key.decodeHexNonStrict())
        // wallet part - end

        // no wallet needed from here onwards
        val credentials = Credentials.create(keypair)

        // The result is the signed transaction encoding; the return value is that encoding in hex
        // with a 0x prefix.
        val signatureData = TransactionEncoder.signMessage(rawTx, credentials)

        val txHash = "0x" + signatureData.toHexString()

        return txHash
    }

    /**
     * The result is 0x, then r and s in hex, then v from Integer.toHexString with no padding. For
     * example, v = 27 with adjustV gives 31, written as "1f", while v = 1 gives 32, written as
     * "20".
     */
    private fun signBytes(privKey: String, messageByteArray: ByteArray, adjustV: Boolean = true): String {
        val keypair = ECKeyPair.create(privKey.decodeHexNonStrict())

        val signature = Sign.signPrefixedMessage(messageByteArray, keypair)
        val rHex: String = signature.r.toHexString()
        val sHex: String = signature.s.toHexString()
        val vHex: String = signature.v.toHexString()

        val v: Int = signature.v.toBigInteger().toInt()

        // raise v to at least 27, then add 4 to mark the signature as an eth_sign one
        val adjustedV = if (adjustV) (if (v < MIN_VALID_V_VALUE) v + MIN_VALID_V_VALUE else v) + 4 else v
        logger.debug("rHex: $rHex, sHex: $sHex, vHex: $vHex, v: $adjustedV")

        return "0x" + rHex + sHex + Integer.toHexString(adjustedV)
    }

    fun encodeSwapOwnersData(
        safeWrapper: GnosisSafe,
        currentOwners: List<String>,
        oldOwner: String,
        newOwner: String,
    ): String {
        // The match ignores case, and an oldOwner not in the list throws IllegalArgumentException.
        val index = currentOwners.indexOfFirst { it.lowercase() == oldOwner.lowercase() }
        require(index != -1) {
            "oldOwner: $oldOwner is not one of $currentOwners"
        }

        // For owners [A, B, C], replacing B uses A as prevOwner, while replacing A uses
        // SENTINEL_ADDRESS.
        val prevOwner = if (index == 0) {
            SENTINEL_ADDRESS
        } else {
            currentOwners[index - 1]
        }

        return safeWrapper.swapOwner(prevOwner, oldOwner, newOwner).encodeFunctionCall()
    }

    /**
     * The ordinal is the encoded operation byte, Call 0 and DelegateCall 1, so the declaration
     * order matters.
     */
    enum class OperationType {
        Call,
        DelegateCall
    }

    data class MetaTransactionData(
        val to: String,
        val value: String = "0",
        val data: String,
        val operation: OperationType = OperationType.Call
    )

    /**
     * value must be a decimal string for BigInteger, and data is hex. Each parameter encodes to a
     * 64-character word. Dropping 86 characters removes the whole first word and 22 padding
     * characters of the address word. This leaves "00", the 40-character address, the 32-byte
     * value, the 32-byte data length, and then the raw data.
     */
    fun encodeMetaTransaction(tx: MetaTransactionData): String {
        val beforeBytes = tx.data.decodeHexNonStrict()
        val encoded = DefaultFunctionEncoder().encodeParameters(listOf(
            Uint8(tx.operation.ordinal.toLong()),
            Address(tx.to),
            Uint256(BigInteger(tx.value)),
            Uint8(beforeBytes.size.toLong())
        ))

        // strip the ABI padding of the operation and the address to get the packed form
        return (encoded + beforeBytes.toHexString()).drop(86)
    }

    fun getTransactionParamsSwapOwnerData(
        safeWrapper: GnosisSafe,
        safeAddress: String,
        currentOwners: List<String>,
        txMetaData: CasaTx.TxMetaData
    ): String {
        // A null removal list throws IllegalStateException. A null add list becomes empty, so zip
        // yields no pairs and the method returns "0x". zip also truncates to the shorter list, so
        // three removals with two additions produce two swaps.
        val oldAddresses = checkNotNull(txMetaData.oldAddressesToRemove) {
            "empty list for $txMetaData"
        }
        val newAddresses = txMetaData.newAddressesToAdd.orEmpty()
        val pairedAddresses = oldAddresses.zip(newAddresses)

        // Every pair is encoded against the same unchanged currentOwners list.
        val metaTransactions = pairedAddresses.map {
            MetaTransactionData(
                to = safeAddress,
                data = encodeSwapOwnersData(
                    safeWrapper = safeWrapper,
                    currentOwners = currentOwners,
                    oldOwner = it.first,
                    newOwner = it.second
                )
            )
        }

        // The swaps are ordered by their calldata strings in descending order, not in the order
        // the pairs were given.
        val encoded = metaTransactions.sortedBy { it.data }
            .reversed()
            .map(EthereumComposite::encodeMetaTransaction)
            .joinToString("")

        return "0x$encoded"
    }

    data class TransactionParams(
        val to: String,
        val value: String,
        val data: String,
    )

    // MultiSend
    fun getTransactionDataParams(
        safeWrapper: GnosisSafe,
        safeAddress: String,
        currentOwners: List<String>,
        txMetaData: CasaTx.TxMetaData
    ): TransactionParams {
        val encodedData = getTransactionParamsSwapOwnerData(
            safeWrapper = safeWrapper,
            safeAddress = safeAddress,
            currentOwners = currentOwners,
            txMetaData = txMetaData
        ).decodeHexNonStrict()

        /**
         * This builds multiSend(bytes) with no outputs; encodeFunction yields 0x, the selector,
         * then the ABI-encoded dynamic bytes.
         */
        val function = Function(
            "multiSend",
            listOf<Type<*>>(DynamicBytes(encodedData)),
            emptyList()
        )

        return TransactionParams(
            to = MULTI_SEND_ADDRESS,
            value = "0",
            data = DefaultFunctionEncoder().encodeFunction(function)
        )
    }
}
