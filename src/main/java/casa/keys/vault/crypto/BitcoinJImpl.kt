/*
 * Signs Bitcoin transaction inputs and messages with keys derived from a BIP39 mnemonic, and
 * offers helpers for HD key derivation and extended public key encoding. loadBIP39Phrase must run
 * before any signing, because it builds the key hierarchy and stores the account and purpose that
 * getKeyUsedInTx uses to build paths. Both transaction signers parse the raw transaction hex and
 * find each input's UTXO in the CasaTx lookup. They compute a BIP143 witness digest from the UTXO
 * value and return one DER signature hex per input, in input order. Each construction replaces the
 * process-wide MnemonicCode instance.
 */
package casa.keys.vault.crypto

import casa.keys.vault.Bitcoin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.safeLet

import com.subgraph.orchid.encoders.Hex

import java.io.ByteArrayInputStream
import java.io.IOException

import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicHierarchy
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.crypto.TransactionSignature
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.wallet.DeterministicSeed
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import org.bitcoinj.core.Base58
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.core.Utils

/**
 * The loaded key state lives in mutable fields, so an instance holds one phrase at a time; the
 * network parameters choose coin type 0 on mainnet and 1 elsewhere in getKeyUsedInTx.
 */
class BitcoinJImpl(val networkParameters: NetworkParameters) : Bitcoin {

    /**
     * Stays null until loadBIP39Phrase runs; signBitcoinMessage throws IllegalStateException while
     * it is null.
     */
    var keyHierarchy: DeterministicHierarchy? = null
    /**
     * Used as the unhardened third path element; getKeyUsedInTx unwraps it with !!, so a phrase
     * must be loaded first.
     */
    var keyPathAccount: Int? = null
    /**
     * Null makes getKeyUsedInTx fall back to an unhardened purpose 49.
     */
    var keyPathPurpose: ChildNumber? = null

    override fun signMultiSigTxData(casaTx: CasaTx): List<String> {
        val transaction = parseTxData(casaTx.txData, networkParameters)
        return casaTx.tx.inputs.mapIndexed { index: Int, casaInput: CasaTx.Input ->
            val witness = Script(Hex.decode(casaInput.witness))
            // The script code is rebuilt from every chunk of the decoded witness except the first.
            val witnessScript = ScriptBuilder().also { b -> witness.chunks.drop(1).forEach { b.addChunk(it) } }.build()
            val utxo: CasaTx.Utxo = getUtxo(casaTx, casaInput)
                                    ?: throw IllegalStateException("could not find utxo for $casaInput")
            val value = utxo.value
            // The index is the position in casaTx.tx.inputs, so that list must follow the same
            // order as the parsed transaction's inputs.
            val sigHash = transaction.hashForSignatureWitness(
                    index,
                    witnessScript.program,
                    Coin.valueOf(value),
                    Transaction.SigHash.ALL,
                    false)

            val key = getKeyUsedInTx(casaTx, casaInput)
                      ?: throw IllegalStateException("could not find key for $casaInput in $keyHierarchy")

            val pubKeyHex = key.publicKeyAsHex
            // A key missing from the UTXO's list is only logged, with a path search for each
            // listed key; signing goes ahead anyway.
            if (!utxo.publicKeys.contains(pubKeyHex)) {
                logger.error("pub key: $pubKeyHex, not found in ${utxo.publicKeys}")
                utxo.publicKeys.forEach {
                    logKeys(keyHierarchy!!, it)
                }
            } else {
                logger.info("$pubKeyHex found in ${utxo.publicKeys}")
            }

            // Plain DER with no sighash byte appended, unlike signHash, whose encodeToBitcoin adds
            // it.
            val sigBytes = key.sign(sigHash).encodeToDER()
            sigBytes.toHexString()
        }
    }

    override fun signSingleSigTxData(casaTx: CasaTx): List<String> {
        val transaction = parseTxData(casaTx.txData, networkParameters)

        // When the parsed witness for this input has exactly three pushes, the third push (index
        // 2) is the script code; otherwise one is built from casaInput.script.
        return casaTx.tx.inputs.mapIndexed { index: Int, casaInput: CasaTx.Input ->

            val programHex = if (transaction.witnesses[index].pushCount == 3) {
                transaction.witnesses[index].getPush(2)

            } else {
                // build a P2PKH script code around the key hash pushed by the input script
                val script = casaInput.script
                // The inclusive range 4..45 takes 42 hex characters (21 bytes), so the script
                // string must be at least 46 characters long or substring throws.
                val dupHash160 = script.substring(4..45)
                Hex.decode("76a9$dupHash160" + "88ac")
            }

            logger.debug("program bytes: ${programHex.toHexString()}")

            val utxo: CasaTx.Utxo = getUtxo(casaTx, casaInput)
                                    ?: throw IllegalStateException("could not find utxo for $casaInput")
            val value = utxo.value
            logger.debug("value: $value")
            val sigHash = transaction.hashForSignatureWitness(
                    index,
                    programHex,
                    Coin.valueOf(value),
                    Transaction.SigHash.ALL,
                    false)

            logger.debug("hash to sign: ${sigHash.bytes.toHexString()}")

            // Diagnostic only: it needs at least one public key on the UTXO and a loaded
            // hierarchy, or it throws before any signing.
            logKeys(keyHierarchy!!, utxo.publicKeys[0])

            val key = getKeyUsedInTx(casaTx, casaInput)
                      ?: throw IllegalStateException("could not find key for $casaInput in $keyHierarchy")
            val sigBytes = key.sign(sigHash).encodeToDER()
            sigBytes.toHexString()
        }
    }

    /**
     * Replaces any earlier hierarchy; the seed is derived with an empty passphrase.
     */
    fun loadBIP39Phrase(phrase: String, keyPathAccount: Int, keyPathPurpose: ChildNumber? = null) {
        val masterSeedBytes = getMasterSeedBytes(phrase)
        this.keyHierarchy = getRootKeyFromSeedBytes(masterSeedBytes)
        this.keyPathAccount = keyPathAccount
        this.keyPathPurpose = keyPathPurpose
    }

    /**
     * The path is purpose / coin type / account / change / address index, for example 49/0/2/1/5
     * on mainnet for a change output at index 5 of account 2. Only the purpose can be hardened,
     * and only if keyPathPurpose is. Despite the nullable return type, it returns a key or throws.
     */
    fun getKeyUsedInTx(casaTx: CasaTx, casaTxInput: CasaTx.Input): DeterministicKey? {
        val utxo = getUtxo(casaTx, casaTxInput)
        return safeLet(keyHierarchy, utxo) { kh: DeterministicHierarchy, utxo: CasaTx.Utxo ->
            val key = kh.get(listOf(keyPathPurpose ?: dp(49),
                                    if (networkParameters is MainNetParams) dp(0) else dp(1),
                                    dp(keyPathAccount!!),
                                    dp(if (utxo.isChange) 1 else 0),
                                    dp(utxo.keyPathAddress)).also { list ->
                logger.debug("DP: ${list.print()}")
            }, false, true)
            logger.debug("pub key hex: ${key.publicKeyAsHex}")
            key
        }
                ?: throw IllegalStateException("key hierarchy: $keyHierarchy or utxo: $utxo was null")
    }

    /**
     * Uses the path purpose / coin type / account / 0 / 0, with the caller's ChildNumbers keeping
     * their own hardening. ECKey.signMessage returns a Base64 message signature.
     */
    override fun signBitcoinMessage(msgToSign: String, keyPathCoinType: ChildNumber, keyPathPurpose: ChildNumber, keyPathAccount: ChildNumber): String {
        return this.keyHierarchy?.get(listOf(keyPathPurpose, keyPathCoinType, keyPathAccount, dp(0), dp(0)).also { dp ->
            logger.debug("DP: ${dp.print()}")
        }, false, true)?.signMessage(msgToSign) ?: throw IllegalStateException("keyhierarchy not setup")
    }

    companion object {
        val logger = LoggerFactory.getLogger(BitcoinJImpl::class.java)

        /**
         * encodeToBitcoin gives the DER signature followed by the SIGHASH_ALL byte, the form
         * placed in a witness or scriptSig.
         */
        @Throws(IOException::class)
        fun signHash(usedKey: ECKey, hashForSig: Sha256Hash): ByteArray {
            val signature = usedKey.sign(hashForSig)
            val txSignature = TransactionSignature(signature, Transaction.SigHash.ALL, false)
            return txSignature.encodeToBitcoin()
                    ?: throw IOException("issue with $txSignature")
        }

        fun getMasterSeedBytes(phrase: String): ByteArray {
            // Arguments: the mnemonic, no precomputed seed, an empty passphrase and a creation
            // time of zero.
            val seed = DeterministicSeed(phrase, null, "", 0)
            return seed.seedBytes ?: throw IllegalStateException("could not get seedbytes")

        }

        fun getRootKeyFromSeedBytes(seedBytes: ByteArray): DeterministicHierarchy {
            val masterKey = HDKeyDerivation.createMasterPrivateKey(seedBytes)

            return DeterministicHierarchy(masterKey)
        }

        /**
         * An empty path selects the master key itself, serialized as an extended private key.
         */
        fun getRootKeyPriv58(
            rootKey: DeterministicHierarchy,
            netParams: NetworkParameters
        ) =
            rootKey.get(mutableListOf(), false, true).serializePrivB58(netParams)

        fun getRootKeyPub58(
            rootKey: DeterministicHierarchy,
            netParams: NetworkParameters,
            hdPath: List<ChildNumber> = listOf()
        ) =
            rootKey.get(hdPath, false, true).serializePubB58(netParams)

        /**
         * Derives each ChildNumber in order from the deserialized public key. Hardened steps need
         * a private key, so only unhardened ones work here. The result is encoded as a segwit
         * extended public key.
         */
        fun getYPubKey(xpub: String, dp: List<ChildNumber>, netParams: NetworkParameters): String {
            var key = DeterministicKey.deserializeB58(
                xpub,
                MainNetParams.get()
            )
            // iterate and keep deriving
            dp.forEach { childNumber ->
                key = HDKeyDerivation.deriveChildKey(key, childNumber)
            }
            return key.serializeSegWitPubB58(netParams)
        }

        fun getXPubKey(xpub: String, dp: List<ChildNumber>, netParams: NetworkParameters): String {
            val rootKey = DeterministicKey.deserializeB58(xpub, netParams)
            return getXPubKey(rootKey, dp, netParams)
        }

        /**
         * Same walk as getYPubKey, but the result uses the standard extended public key version
         * bytes.
         */
        fun getXPubKey(rootKey: DeterministicKey, dp: List<ChildNumber>, netParams: NetworkParameters): String {
            var key = rootKey
            // iterate and keep deriving
            dp.forEach { childNumber ->
                key = HDKeyDerivation.deriveChildKey(key, childNumber)
            }
            return key.serializePubB58(netParams)
        }

        fun getYPubKey(rootKey: DeterministicKey, dp: List<ChildNumber>, netParams: NetworkParameters): String {
            var key = rootKey
            // iterate and keep deriving
            dp.forEach { childNumber ->
                key = HDKeyDerivation.deriveChildKey(key, childNumber)
            }
            return key.serializeSegWitPubB58(netParams)
        }

        fun getRootKeyFromSeedPhrase(seedPhrase: String): DeterministicHierarchy {
            val seedBytes = getMasterSeedBytes(seedPhrase)
            return getRootKeyFromSeedBytes(seedBytes)
        }

        fun getKeyPub58(rootKey: DeterministicHierarchy, path: List<ChildNumber>, netParams: NetworkParameters) =
            rootKey.get(path, false, true).serializePubB58(netParams)


        /**
         * Returns the key's 1-based position in the UTXO's public keys: with keys [A, B, C], B
         * gives 2, and a missing key gives -1 + 1 = 0.
         */
        fun getWitnessIndexForTransaction(key: ECKey, casaTx: CasaTx, casaTxInput: CasaTx.Input): Int {
            val utxo = getUtxo(casaTx, casaTxInput) ?: throw NoSuchElementException(key.publicKeyAsHex)

            return utxo.publicKeys.indexOf(key.publicKeyAsHex) + 1
        }

        fun getSegWitProgram(input: CasaTx.Input) = Script(Hex.decode(input.witness))

        /**
         * Lookup keys have the form "<prevout hash>/<prevout index>", and the entry's address must
         * also equal the input's. Returns null when the lookup is null or nothing matches.
         */
        fun getUtxo(casaTx: CasaTx, casaInput: CasaTx.Input) = casaTx.utxoLookup
                ?.entries
                ?.firstOrNull {
                    "${casaInput.prevout.hash}/${casaInput.prevout.index}" == it.key &&
                    it.value.address == casaInput.address
                }
                ?.value

        fun parseTxData(hexStr: String, parameters: NetworkParameters) =
            Transaction(parameters, Hex.decode(hexStr))

        /**
         * Parses the transaction again on every call and logs its hash before computing the
         * SIGHASH_ALL witness digest.
         */
        fun getHashForSig(
            txData: String,
            netParams: NetworkParameters,
            inputIndex: Int,
            witnessScript: Script,
            value: Coin
        ): Sha256Hash {
            val tx = parseTxData(txData, netParams)
            logger.info("inputIndex=$inputIndex\n" +
                        "witnessScript=$witnessScript\n" +
                        "value=$value\n" +
                        "tx=${tx.hash.bytes.toHexString()}")
            return tx.hashForSignatureWitness(
                    inputIndex,
                    witnessScript,
                    value,
                    Transaction.SigHash.ALL,
                    false)
        }

        /**
         * Brute-force search over unhardened 49/coinType/account/change/keyIndex paths. Account
         * and key index each run 0..20, and change and coin type each run 0..1, so up to 21×2×21×2
         * = 1764 derivations. It returns the first matching path, or null.
         */
        fun logKeys(kh: DeterministicHierarchy, expectedPubKeyHex: String): List<ChildNumber>? {
            logger.info("logKeys: looking for $expectedPubKeyHex")

            val khRange = (0..20)
            khRange.forEach { account ->
                listOf(0, 1).forEach { change: Int ->
                    khRange.forEach { keyIndex ->
                        listOf(0, 1).forEach { coinType: Int ->
                            val listOf = listOf(
                                    dp(49),
                                    dp(coinType),
                                    dp(account),
                                    dp(change),
                                    dp(keyIndex))
                            // The get call is absolute with create set to true, so every probed
                            // key is added to the hierarchy.
                            val key = kh.get(listOf, false, true)

                            if (expectedPubKeyHex == key.publicKeyAsHex) {
                                logger.info(
                                    "logKeys: MATCH FOUND: ${key.publicKeyAsHex} matches at " +
                                    "DP: ${listOf.print()}")
                                return listOf
                            }
                        }
                    }
                }
            }
            logger.error("logKeys: no match found")
            return null
        }



    }

    /**
     * Runs on every construction and sets a global, so all MnemonicCode users in the process share
     * this word list. The second argument is the expected digest that the constructor checks the
     * list against.
     */
    init {
        MnemonicCode.INSTANCE =
            MnemonicCode(
                ByteArrayInputStream(BIP39_WORDLIST_EN.toByteArray()),
                "ad90bf3beb7b0eb7e5acd74727dc0da96e0a280a258354e7293fb7e211ac03db"
            )
    }
}

fun ByteArray.toHexString() = Utils.HEX.encode(this)

/**
 * Children are unhardened unless isHardened is passed.
 */
fun dp(i: Int, isHardened: Boolean = false) = ChildNumber(i, isHardened)

/**
 * Renders a path such as [49, 0', 3] as "49/0'/3".
 */
fun List<ChildNumber>.print() = this.map { "${it.i}${if (it.isHardened) "'" else ""}" }.joinToString("/")

/**
 * The BIP143 digest that a segwit input signs (see SegwitTransaction.kt).
 */
fun Transaction.hashForSignatureWitness(inputIndex: Int, scriptCode: ByteArray, prevValue: Coin, type: Transaction.SigHash, anyoneCanPay: Boolean) =
    hashForSignatureWitness(inputIndex, scriptCode, prevValue, type, anyoneCanPay, this)

/**
 * Overload that passes the script's program bytes on as the script code.
 */
fun Transaction.hashForSignatureWitness(inputIndex: Int, scriptCode: Script, prevValue: Coin, type: Transaction.SigHash, anyoneCanPay: Boolean) =
    hashForSignatureWitness(inputIndex, scriptCode.program, prevValue, type, anyoneCanPay, this)

/**
 * The witness of each input, in input order.
 */
val Transaction.witnesses: List<TransactionWitness> get() = inputs.map { it.witness }

/**
 * The key serialized as a BIP49 "ypub" (testnet "upub"): the xpub's fields under the P2SH-P2WPKH
 * version bytes.
 */
fun DeterministicKey.serializeSegWitPubB58(params: NetworkParameters): String {
    // serializePublic yields the extended key payload without a checksum.
    val ser = serializePublic(params)
    // ByteBuffer.wrap shares the array, so this overwrites the first four version bytes in place,
    // big-endian.
    ByteBuffer.wrap(ser).putInt(if (params is MainNetParams) 0x049d7cb2 else 0x044a5262)
    // Appends the first four bytes of a double SHA-256 as the Base58Check checksum.
    return Base58.encode(ser + Sha256Hash.hashTwice(ser).copyOf(4))
}
