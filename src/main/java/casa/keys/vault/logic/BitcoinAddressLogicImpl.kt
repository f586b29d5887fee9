/*
 * Rebuilds a wallet account's receive or change address from key material and checks it against
 * the address stored with the account. getAddress reads the signing devices' xpubs and the wallet
 * group's signature count from the repository. It derives each child public key along a
 * 49/coinType/account/change/index path. It then hands one key to getSingleSigAddress, or a sorted
 * key set to getMultisSigAddress. Both builders produce nested SegWit addresses: a witness program
 * wrapped in a P2SH script and encoded as a Base58 legacy address. Most missing values are logged
 * and make getAddress return null; a device without a stored xpub is only logged and skipped.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.crypto.dp
import casa.keys.vault.crypto.print
import casa.keys.vault.crypto.toHexString
import casa.keys.vault.data.Coin
import casa.keys.vault.model.WalletAccount
import com.subgraph.orchid.encoders.Hex
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.DeterministicHierarchy
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptPattern
import org.slf4j.LoggerFactory
import org.spongycastle.crypto.digests.RIPEMD160Digest

/**
 * Holds no state beyond the repository, which supplies the stored xpubs and signature counts.
 */
class BitcoinAddressLogicImpl(val repository: Repository) : BitcoinAddressLogic {

    /**
     * A non-null changeAddressPath selects the change address both for derivation and for the
     * stored address it is compared with.
     */
    override fun addressIsValid(walletAccount: WalletAccount,
                                walletGroupId: String,
                                changeAddressPath : Int?): Boolean {
        val derivedAddress = getAddress(walletAccount, walletGroupId, changeAddressPath)
        val expectedAddress = if (changeAddressPath != null) walletAccount.changeAddress?.address else walletAccount.currentAddress?.address
        val eq = derivedAddress == expectedAddress
        logger.debug("derivedAddress: $derivedAddress, expectedAddress: $expectedAddress, eq = $eq")

        if (!eq) logger.error("could not validate address of $walletAccount")

        return eq
    }

    /**
     * Returns null for each missing input it checks; exceptions from xpub parsing or key
     * derivation are not caught here.
     */
    override fun getAddress(walletAccount: WalletAccount,
                            walletGroupId: String,
                            changeAddressPath : Int?): String? {

        // The coin's network parameters are used only to encode the final address; xpubs are
        // always parsed with main-network parameters.
        val coin = Coin.fromShortCode(walletAccount.coinType)
        if (coin == null) {
            logger.error("could not get coin from $walletAccount")
            return null
        }

        val remoteXPubs = mutableListOf<String>()
        // Keys without a deviceId are skipped without a log; a device with no stored xpub is
        // logged and skipped, so remoteXPubs can be shorter than keys.
        walletAccount.keys?.forEach { key ->
            key.deviceId?.let { deviceId ->
                repository.getString(BitcoinAddressLogic.keyNameXPub(deviceId))?.let { xpub ->
                    remoteXPubs.add(xpub)
                    // Acts as a continue for the current key, so the error below is logged only
                    // when the lookup returned null.
                    return@forEach
                }
                logger.error("could not find an xpub for $deviceId")
            }
        }

        // Below, this count is treated as the total number of keys (the known xpubs plus one more
        // key), and it is mapped to required signatures separately.
        val threshold = repository.getNum(BitcoinAddressLogic.keyNameWalletGroupSigCount(walletGroupId))?.toInt()
                ?: run {
                    logger.error("could not get sig count for $walletGroupId")
                    return null
                }

        val coinType = walletAccount.keyPathCoinType ?: run {
            logger.error("could not get keyPathCoinType: ${walletAccount.currentAddress}")
            return null
        }

        val account = walletAccount.keyPathAccount

        // Only whether changeAddressPath is null matters here: the index comes from the stored
        // change address, and the argument's value is used later for the Casa key path.
        val keyPathAddress = changeAddressPath?.run {
            walletAccount.changeAddress?.keyPathAddress ?: run {
                logger.error("could not get changeAddress.keyPathAddress")
                return null
            }
        } ?: run {
            walletAccount.currentAddress?.keyPathAddress ?: run {
                logger.error("could not get keyPathAddress: ${walletAccount.currentAddress}")
                return null
            }
        }

        val asChange = if (null != changeAddressPath) 1 else 0

        val keyPath = listOf(
                dp(49), // BIP49
                dp(coinType), // coinType
                dp(account), // account
                dp(asChange),   // 1 for change, 0 for external
                dp(keyPathAddress) // addressPath
        )

        logger.info("DP: ${keyPath.print()}")
        // A count of 1 means a single-signature account, 2 and above means multisig, and zero or
        // negative is rejected.
        val address = when (threshold) {
            1 -> {
                if (remoteXPubs.isNotEmpty()) {
                    // Only the first xpub is used; any others collected are ignored.
                    val myKey = DeterministicKey.deserializeB58(remoteXPubs[0], MainNetParams.get())
                    // false makes keyPath an absolute path, and true lets the hierarchy derive
                    // intermediate keys it does not yet hold.
                    val derivedKey = DeterministicHierarchy(myKey)
                            .get(keyPath, false, true)

                    logger.debug("pubKey hex: ${derivedKey.publicKeyAsHex}")

                    val pubKeyHex = derivedKey.publicKeyAsHex
                    getSingleSigAddress(pubKeyHex, coin.bitcoinJNetworkParam)
                } else {
                    // Without an xpub there is nothing to check the address against: the keys
                    // stored with the address under test would only confirm themselves.
                    logger.error("could not find xpub")
                    return null
                }
            }
            in 2..Int.MAX_VALUE -> {
                val pubKeys = mutableListOf<String>()

                // Example: a count of 3 needs exactly 2 known xpubs, the third key being the Casa
                // service key.
                if (remoteXPubs.size + 1 != threshold) {
                    // No address, receive or change, gets a fallback: the current address's stored
                    // keys would only confirm the address they came with.
                    logger.error("known xpubs size does not match num sigs. sigCount: $threshold, knownXPubs size: ${remoteXPubs.size}")
                    return null
                } else {
                    remoteXPubs.forEach { xpub ->
                        val key = DeterministicKey.deserializeB58(xpub, MainNetParams.get())
                        val derivedKey = DeterministicHierarchy(key)
                                .get(keyPath, false, true)

                        pubKeys.add(derivedKey.publicKeyAsHex)
                    }

                    // for change addresses the Casa key is derived from its xpub, otherwise it is the
                    // current address key that none of the known xpubs produced
                    val casaServicePubKey = if (changeAddressPath != null) {
                        // Takes the first key whose locationType is "e" and derives child
                        // 1/changeAddressPath relative to its xpub, unlike the absolute keyPath
                        // used for the device keys.
                        walletAccount.keys?.find { it.locationType == "e" }?.let {
                            val myKey = DeterministicKey.deserializeB58(it.xpub, MainNetParams.get())
                            val derivedKey = DeterministicHierarchy(myKey)
                                    .get(listOf(dp(1), dp(changeAddressPath)), true, true)

                            derivedKey.publicKeyAsHex
                        } ?: run {
                            logger.error("could not find the key in ${walletAccount.keys} for casa recovery")
                            return null
                        }
                    } else {
                        // Takes the first stored key not already derived; if every stored key
                        // matches a derived one, there is no candidate and the method returns
                        // null.
                        walletAccount.currentAddress?.publicKeys?.find { !pubKeys.contains(it) } ?: run {
                            logger.error("could not find the key in ${walletAccount.currentAddress?.publicKeys} that is not in $pubKeys")
                            return null
                        }
                    }

                    pubKeys.add(casaServicePubKey)
                }

                // Sorting makes the script, and so the address, independent of the order in which
                // the xpubs were found.
                pubKeys.sort()

                // Maps key count to required signatures: 3 keys need 2, and 5 or 6 keys need 3;
                // any other count, such as 2 or 4, is rejected.
                val requiredSigs = when (threshold) {
                    3 -> 2
                    5 -> 3
                    6 -> 3
                    else -> {
                        logger.error("not sure what threshold to use for sigCount: $threshold")
                        return null
                    }
                }

               getMultisSigAddress(pubKeys, requiredSigs, coin.bitcoinJNetworkParam)
            }
            else -> {
                logger.error("dont know what to do with sigCount: $threshold")
                return null
            }
        }

        return address
    }

    companion object {
        val logger = LoggerFactory.getLogger(BitcoinAddressLogicImpl::class.java)

        fun create(repository: Repository) = BitcoinAddressLogicImpl(repository)

        /**
         * Here threshold is the required signature count, not the key count used by getAddress.
         * The script's SHA-256 goes into a version-0 P2WSH witness program, and that program's
         * HASH160 becomes the P2SH hash, giving a nested P2SH-P2WSH address.
         */
        fun getMultisSigAddress(pubKeys: List<String>, threshold: Int, netParams: NetworkParameters): String {
            val ecKeys = pubKeys.map { pubHex ->
                ECKey.fromPublicOnly(Hex.decode(pubHex))
            }

            val multisigScript = Script.createMultiSigOutputScript(threshold, ecKeys)
            val scriptHashed = Sha256Hash.hash(multisigScript)

            // 0x00 is witness version 0, and 0x20 pushes the 32-byte script hash.
            val witnessPrefix = Hex.decode("0020")
            val witnessScript = witnessPrefix + scriptHashed

            // a9 is OP_HASH160 and 14 pushes 20 bytes, then 87 is OP_EQUAL, forming the standard
            // P2SH output script around the hash.
            val p2shPrefix = "a914"
            val p2shSuffix = "87"

            val scriptHash = ripemd160(witnessScript)
            val p2shScript = Hex.decode(p2shPrefix + scriptHash.toHexString() + p2shSuffix)
            // Only the 20-byte hash extracted back out of the script reaches the address;
            // LegacyAddress adds the network's P2SH version byte.
            val address = LegacyAddress.fromScriptHash(netParams, ScriptPattern.extractHashFromP2SH(Script(p2shScript)))

            return address.toBase58()
        }

        /**
         * Builds a nested P2SH-P2WPKH address as BIP49 describes: HASH160 of the public key goes
         * into a version-0 witness program, and HASH160 of that program becomes the P2SH hash.
         */
        fun getSingleSigAddress(pubKey: String, netParams: NetworkParameters): String {
            val pubKeyHash = Utils.sha256hash160(Hex.decode(pubKey))

            // 0x00 is the witness version and 0x14 pushes the 20-byte key hash, giving a 22-byte
            // program.
            val p2wpkhMarker = Hex.decode("0014")
            val p2wpkScript = p2wpkhMarker + pubKeyHash

            val p2hash160 = ripemd160(p2wpkScript)
            val p2shPrefix = "a914"
            val p2shSuffix = "87"
            val witnessAddress = Hex.decode(p2shPrefix + p2hash160.toHexString() + p2shSuffix)

            return LegacyAddress.fromScriptHash(netParams, ScriptPattern.extractHashFromP2SH(Script(witnessAddress))).toBase58()
        }

        /**
         * Computes RIPEMD-160 of the SHA-256 of the input (HASH160), always 20 bytes.
         */
        fun ripemd160(input: ByteArray): ByteArray {
            val bytes = Sha256Hash.hash(input)

            val digest = RIPEMD160Digest().apply {
                update(bytes, 0, bytes.size)
            }

            val out = ByteArray(20)
            digest.doFinal(out, 0)

            return out
        }
    }
}
