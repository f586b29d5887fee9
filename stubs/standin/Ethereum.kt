/*
 * Part of the stand-in server (see StandInServer.kt): the Ethereum node and the Gnosis Safe (1.3) of each Ethereum
 * keyset ("Eth Basic Multisig", "Eth Shield"). Once such a keyset has all its keys, its ETH wallet opens with a Safe,
 * deployed at once here, whose owners are the keys' addresses (60/account/0/0, or 1/... on testnet, under each key's
 * xpub, which sits at the keyset's purpose, 44') and whose threshold is the keyset's. The node answers the app's
 * eth_call for the Safe's nonce(), getOwners() and getTransactionHash(...) from that state (EIP-712, as the contract
 * computes it). A send or an owner swap is a Safe transaction: the owners sign its hash (eth_sign with v 31/32, or a
 * plain signature with v 27/28), and it executes when broadcast, if enough owners signed the hash at the Safe's
 * current nonce, which then rises. A key that replaces an owner's key makes a SWAP_OWNERS transaction, which the account
 * lists as its recovery transaction until it runs.
 */
package standin

import java.math.BigInteger
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.abi.DefaultFunctionEncoder
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

internal class Ethereum(private val server: StandInServer) {
    companion object {
        const val PURPOSE = 44
        val COIN_TYPES = mapOf("ETH" to 60, "TETH" to 1)
        val CHAIN_IDS = mapOf("ETH" to 1L, "TETH" to 5L)
        val NETS = mapOf("mainnet" to "ETH", "testnet" to "TETH")
        const val TRANSFER = "SIMPLE_TRANSFER"
        const val SWAP = "SWAP_OWNERS"
        const val SENTINEL = "0x0000000000000000000000000000000000000001"
        const val ZERO = "0x0000000000000000000000000000000000000000"
        const val MULTI_SEND = "0xA238CBeb142c10Ef7Ad8442C6D1f9E89e07e7761"

        /** The gas a Safe transaction may use; the relayer pays it (gas price 0: the Safe refunds nothing). */
        val SAFE_TX_GAS = mapOf(TRANSFER to 45_000L, SWAP to 60_000L)

        private val DOMAIN_TYPEHASH = Hash.sha3("EIP712Domain(uint256 chainId,address verifyingContract)".toByteArray())
        private val SAFE_TX_TYPEHASH = Hash.sha3(("SafeTx(address to,uint256 value,bytes data,uint8 operation,uint256 safeTxGas," +
            "uint256 baseGas,uint256 gasPrice,address gasToken,address refundReceiver,uint256 nonce)").toByteArray())
        private val NONCE = selector("nonce()")
        private val GET_OWNERS = selector("getOwners()")
        private val GET_TRANSACTION_HASH = selector("getTransactionHash(address,uint256,bytes,uint8,uint256,uint256,uint256,address,address,uint256)")

        private fun selector(signature: String) = Hash.sha3String(signature).substring(2, 10)
        private fun checksum(addressBytes: ByteArray) = Keys.toChecksumAddress(Numeric.toHexString(addressBytes.takeLast(20).toByteArray()))
        private fun encode(vararg values: Type<*>) = Numeric.hexStringToByteArray(DefaultFunctionEncoder().encodeParameters(values.toList()))
    }

    /** The relayer that executes the Safe transactions and would take their gas refunds. */
    val relayer = checksum(Hash.sha3("stand-in relayer".toByteArray()))

    private val safes = mutableMapOf<Ledger.Account, Safe>()
    private val safeTxs = mutableMapOf<Ledger.Tx, SafeTx>()

    inner class Safe(val account: Ledger.Account) {
        val coin = account.walletGroup.coinType
        val chainId = CHAIN_IDS.getValue(coin)
        val address = checksum(Hash.sha3("safe:${account.id}".toByteArray()))
        val addressId = newId()
        val createdAt = now()
        var usedAt: String? = null

        /** Owner addresses in the Safe's order (its linked list from the sentinel). */
        val owners = account.keys.map { ownerAddress(it) }.toMutableList()
        val threshold = account.walletGroup.group.requiredSignatures
        var nonce = 0L
        var balance = 0L  // wei

        fun isOwner(address: String) = owners.any { it.equals(address, true) }
    }

    /** A Safe transaction: an ether transfer, or owner swaps (old key's device to new key's device). */
    inner class SafeTx(val type: String, val to: String, val value: Long, val nonceAtCreation: Long) {
        val swaps = mutableListOf<Pair<Ledger.Device, Ledger.Device>>()
    }

    // ---- what the ledger asks ------------------------------------------------------------------------

    fun purpose(g: Ledger.DeviceGroup) = PURPOSE.takeIf { g.label.startsWith("Eth") }

    /** The Safe of an account of an Ethereum wallet (made on first use, e.g. for a sub-account). */
    fun safe(a: Ledger.Account) = if (a.walletGroup.coinType in COIN_TYPES) safes.getOrPut(a) { Safe(a) } else null

    fun balance(a: Ledger.Account) = safe(a)?.balance

    fun keyJson(k: Ledger.Key, json: JSONObject) {
        val coinType = COIN_TYPES[k.account.walletGroup.coinType] ?: return
        json.put("keyPathPurpose", PURPOSE).put("keyPathPurposeIsHardened", true).put("keyPathCoinType", coinType)
    }

    fun accountJson(a: Ledger.Account, json: JSONObject) {
        val s = safe(a) ?: return
        listOf("changeAddress", "changeAddressId", "maxChangeAddressPath").forEach { json.remove(it) }
        json.put("currentAddress", addressJson(s)).put("currentAddressId", s.addressId).put("maxReceivingAddressPath", 0)
            .put("keyPathPurpose", PURPOSE).put("keyPathPurposeIsHardened", true).put("keyPathCoinType", COIN_TYPES.getValue(s.coin))
        // A pending owner swap is offered as the account's recovery transaction, as a key replacement's transfer is (the account's own, so not nested).
        pendingSwap(a)?.let { json.getJSONArray("recoveryTransactions").put(server.ledger.txJson(it.key, withAccount = false)) }
    }

    private fun pendingSwap(a: Ledger.Account) = safeTxs.entries.find { (t, x) -> t.account == a && x.type == SWAP && t.txId == null && t.id in server.ledger.txs }

    fun txMetaData(t: Ledger.Tx): JSONObject? = safeTxs[t]?.let { x ->
        obj("txType" to x.type, "refundReceiver" to relayer, "safeTxGas" to SAFE_TX_GAS.getValue(x.type), "baseGas" to 0, "gasPrice" to 0,
            "nonce" to x.nonceAtCreation, "chainId" to CHAIN_IDS[t.account.walletGroup.coinType],
            "oldAddressesToRemove" to arr(x.swaps.map { ownerAddress(t.account, it.first) }),
            "newAddressesToAdd" to arr(x.swaps.map { ownerAddress(t.account, it.second) }))
    }

    /** Every expected key present: the wallet opens with its Safe. A key that replaces an owner's key: an owner swap. */
    fun keyAdded(g: Ledger.DeviceGroup, d: Ledger.Device) {
        if (purpose(g) == null) return
        if (g.walletGroups.isEmpty()) {
            if (g.expected.all { g.active(it)?.xpub != null }) {
                val w = server.ledger.WalletGroup(g, "ETH").also { g.walletGroups += it }
                w.accounts += server.ledger.Account(w, 0, "Ethereum", null).also { safe(it) }
            }
            return
        }
        val old = g.devices.find { it.replacementDeviceId == d.id } ?: return
        if (d.xpub == null) return
        g.walletGroups.flatMap { it.accounts }.mapNotNull { safe(it) }.filter { s -> s.account.keys.any { it.device == old } }.forEach { s ->
            (pendingSwap(s.account)?.value ?: SafeTx(SWAP, s.address, 0, s.nonce).also { safeTxs[newTx(s, s.address, 0, g.user)] = it }).swaps += old to d
        }
    }

    fun createTx(r: StandInServer.Req, a: Ledger.Account): Ledger.Tx? {
        val s = safe(a) ?: return null
        val b = r.json
        val value = b.get("total").toString().toBigIntegerOrNull()?.takeIf { it.signum() > 0 } ?: fail(400, "validation-error", "The amount is too small.")
        val to = b.getString("toAddress").takeIf { Regex("0x[0-9a-fA-F]{40}").matches(it) } ?: fail(400, "validation-error", "Not a valid address for this wallet.")
        if (value > s.balance.toBigInteger()) fail(400, "insufficient_funds", "Insufficient funds for this amount.")
        return newTx(s, to, value.toLong(), r.user).also {
            it.memo = b.str("memo")
            safeTxs[it] = SafeTx(TRANSFER, to, value.toLong(), s.nonce)
        }
    }

    fun toSign(t: Ledger.Tx): JSONObject? {
        val x = safeTxs[t] ?: return null
        if (t.txId != null) fail(400, "validation-error", "Nothing to sign.")
        val s = safe(t.account)!!
        val (to, data, _) = call(s, x)
        val hash = Numeric.toHexString(hash(t))
        val keys = arr(s.account.keys.map { server.ledger.keyJson(it) })
        return obj("txData" to hash, "contractAddress" to addressJson(s), "accountAddress" to addressJson(s), "contractKeys" to keys,
            "keys" to keys, "txMetaData" to txMetaData(t),
            "tx" to obj("hash" to hash, "witnessHash" to hash, "version" to 1, "inputs" to JSONArray(), "hex" to Numeric.toHexString(data),
                "outputs" to arr(listOf(obj("address" to to, "value" to x.value)))))
    }

    /** Owners' signatures of the Safe transaction's hash; a request that another key sign is the ledger's. */
    fun sign(r: StandInServer.Req, t: Ledger.Tx): JSONObject? {
        if (t !in safeTxs) return null
        val list = r.json.optJSONArray("externalSignatures")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: return null
        list.forEach { addSignature(t, it, r.json.str("deviceType")) }
        return obj("transactionId" to t.id)
    }

    /** The hash the owners sign: the Safe transaction's, at the Safe's current nonce. */
    fun hash(t: Ledger.Tx): ByteArray {
        val x = safeTxs.getValue(t)
        val s = safe(t.account)!!
        val (to, data, operation) = call(s, x)
        return safeTxHash(s, to, x.value, data, operation, x)
    }

    /** An owner's signature of the hash, as the app posts the mobile key's (and a hardware wallet's reaches the server). */
    fun addSignature(t: Ledger.Tx, signature: String, deviceType: String? = null) {
        if (t.txId != null) fail(400, "validation-error", "The transaction is already sent.")
        val s = safe(t.account)!!
        val signer = signer(hash(t), signature) ?: fail(400, "invalid-signature", "The signature does not match this transaction.")
        val key = s.account.keys.find { ownerAddress(it).equals(signer, true) }?.takeIf { s.isOwner(signer) }
            ?: fail(400, "invalid-signature", "$signer is not an owner of this Safe.")
        val sig = t.sigs.find { it.key == key } ?: server.ledger.Sig("tx", key, t.account.walletGroup.group.user, t).also {
            t.sigs += it
            server.ledger.sigs[it.id] = it
        }
        sig.signedData = signature
        sig.deviceType = deviceType ?: sig.deviceType
        sig.updatedAt = now()
    }

    /** Executes the Safe transaction, if enough owners signed its hash at the current nonce. */
    fun broadcast(t: Ledger.Tx): Ledger.Tx? {
        val x = safeTxs[t] ?: return null
        if (t.txId != null) fail(400, "validation-error", "The transaction is already sent.")
        val s = safe(t.account)!!
        val hash = hash(t)
        val signers = t.sigs.mapNotNull { it.signedData?.let { d -> signer(hash, d) } }.filter { s.isOwner(it) }.map { it.lowercase() }.toSet()
        if (signers.size < s.threshold) fail(400, "validation-error", "The transaction needs more signatures.")
        when (x.type) {
            TRANSFER -> {
                if (x.value > s.balance) fail(400, "insufficient_funds", "Insufficient funds for this amount.")
                s.balance -= x.value
                safes.values.find { it.coin == s.coin && it.address.equals(x.to, true) }?.let { credit(it.account, x.value) }
            }
            SWAP -> {
                val owners = s.owners.toMutableList()
                val swaps = swapCalls(s, x)
                swaps.forEach { (_, call) ->  // as the contract runs them one after another
                    val (prev, old, new) = call
                    val i = owners.indexOfFirst { it.equals(old, true) }
                    val prevOk = i >= 0 && (if (i == 0) prev == SENTINEL else owners[i - 1].equals(prev, true))
                    if (!prevOk || owners.any { it.equals(new, true) }) fail(400, "execution-reverted", "execution reverted: the owners changed (swapOwner $old).")
                    owners[i] = new
                }
                s.owners.clear()
                s.owners += owners
                swaps.forEach { (swap, _) -> s.account.keys.replaceAll { k -> if (k.device == swap.first) server.ledger.Key(s.account, swap.second) else k } }
            }
        }
        s.nonce++
        t.txId = Numeric.toHexString(randomBytes(32))
        t.blockHeight = ++server.ledger.height
        t.updatedAt = now()
        s.account.updatedAt = t.updatedAt
        return t
    }

    /** Ether paid into the account's Safe from outside. */
    fun credit(a: Ledger.Account, wei: Long): Ledger.Tx {
        val s = safe(a) ?: fail(400, "validation-error", "Not an Ethereum account.")
        s.balance = Math.addExact(s.balance, wei)
        s.usedAt = now()
        return server.ledger.Tx(a, s.address, wei, true, null).apply {
            txId = Numeric.toHexString(randomBytes(32))
            blockHeight = ++server.ledger.height
            server.ledger.txs[id] = this
        }
    }

    fun forget(user: StandInServer.User) {
        safes.keys.removeAll { it.walletGroup.group.user == user }
        safeTxs.keys.removeAll { it.account.walletGroup.group.user == user }
    }

    // ---- the Safe ------------------------------------------------------------------------------------

    /** A key's Ethereum key: coin type/account/0/0 under its xpub, as the app derives its signing key under m/44'. */
    private fun ownerKey(account: Ledger.Account, device: Ledger.Device) = listOf(COIN_TYPES.getValue(account.walletGroup.coinType), account.keyPathAccount, 0, 0)
        .fold(DeterministicKey.deserializeB58(device.xpub!!, MainNetParams.get())) { k, i -> HDKeyDerivation.deriveChildKey(k, ChildNumber(i, false)) }

    /** Its address, the Safe owner: the last 20 bytes of the keccak hash of the uncompressed public key. */
    private fun ownerAddress(account: Ledger.Account, device: Ledger.Device) =
        checksum(Hash.sha3(ownerKey(account, device).pubKeyPoint.getEncoded(false).drop(1).toByteArray()))

    private fun ownerAddress(k: Ledger.Key) = ownerAddress(k.account, k.device)

    private fun addressJson(s: Safe) = obj("address" to s.address, "_coinType" to s.coin, "createdAt" to s.createdAt, "id" to s.addressId,
        "ingestLockedUntil" to s.createdAt, "isChange" to false, "keyPathAddress" to 0, "publicKeys" to arr(s.account.keys.map { ownerKey(it.account, it.device).publicKeyAsHex }),
        "updatedAt" to (s.usedAt ?: s.createdAt), "usedAt" to s.usedAt, "walletAccountId" to s.account.id)

    private fun newTx(s: Safe, to: String, value: Long, user: StandInServer.User) = server.ledger.Tx(s.account, to, value, false, user).also { t ->
        server.ledger.askKeys(t, user)
        server.ledger.txs[t.id] = t
        s.account.updatedAt = now()
    }

    /** Each swap's swapOwner(prev, old, new) against the current owners; in a batch, in the order the MultiSend packs them. */
    private fun swapCalls(s: Safe, x: SafeTx) = x.swaps.map { swap ->
        val old = ownerAddress(s.account, swap.first)
        val i = s.owners.indexOfFirst { it.equals(old, true) }
        if (i < 0) fail(400, "execution-reverted", "execution reverted: $old is not an owner.")
        swap to Triple(if (i == 0) SENTINEL else s.owners[i - 1], old, ownerAddress(s.account, swap.second))
    }.sortedByDescending { swapOwner(it.second) }

    private fun swapOwner(call: Triple<String, String, String>) =
        FunctionEncoder.encode(Function("swapOwner", listOf<Type<*>>(Address(call.first), Address(call.second), Address(call.third)), emptyList()))

    /** The Safe's call: (to, data, operation 0 = call, 1 = delegate call). */
    private fun call(s: Safe, x: SafeTx): Triple<String, ByteArray, Int> {
        if (x.type == TRANSFER) return Triple(x.to, ByteArray(0), 0)
        val calls = swapCalls(s, x).map { Numeric.hexStringToByteArray(swapOwner(it.second)) }
        if (calls.size == 1) return Triple(s.address, calls.single(), 0)
        // MultiSend's packed transactions: operation (1 byte), to (20), value (32), data length (32), data.
        val packed = calls.fold(ByteArray(0)) { acc, d ->
            acc + byteArrayOf(0) + Numeric.hexStringToByteArray(s.address) + ByteArray(32) + Numeric.toBytesPadded(d.size.toBigInteger(), 32) + d
        }
        return Triple(MULTI_SEND, Numeric.hexStringToByteArray(FunctionEncoder.encode(Function("multiSend", listOf<Type<*>>(DynamicBytes(packed)), emptyList()))), 1)
    }

    private fun safeTxHash(s: Safe, to: String, value: Long, data: ByteArray, operation: Int, x: SafeTx) =
        safeTxHash(s, to, value.toBigInteger(), data, operation, SAFE_TX_GAS.getValue(x.type).toBigInteger(), BigInteger.ZERO, BigInteger.ZERO,
            ZERO, relayer, s.nonce.toBigInteger())

    /** getTransactionHash: the EIP-712 hash of a Safe transaction, as the contract computes it. */
    private fun safeTxHash(s: Safe, to: String, value: BigInteger, data: ByteArray, operation: Int, safeTxGas: BigInteger, baseGas: BigInteger,
                           gasPrice: BigInteger, gasToken: String, refundReceiver: String, nonce: BigInteger): ByteArray {
        val domain = Hash.sha3(encode(Bytes32(DOMAIN_TYPEHASH), Uint256(s.chainId), Address(s.address)))
        val struct = Hash.sha3(encode(Bytes32(SAFE_TX_TYPEHASH), Address(to), Uint256(value), Bytes32(Hash.sha3(data)), Uint8(operation.toLong()),
            Uint256(safeTxGas), Uint256(baseGas), Uint256(gasPrice), Address(gasToken), Address(refundReceiver), Uint256(nonce)))
        return Hash.sha3(byteArrayOf(0x19, 0x01) + domain + struct)
    }

    /** The address that signed [hash]: v 31/32 an eth_sign (prefixed message) signature, v 27/28 a plain one; null if none. */
    private fun signer(hash: ByteArray, signature: String): String? {
        val raw = try { Numeric.hexStringToByteArray(signature) } catch (e: Exception) { return null }
        if (raw.size != 65) return null
        val v = raw[64].toInt() and 0xff
        val data = Sign.SignatureData((if (v > 30) v - 4 else v).toByte(), raw.copyOfRange(0, 32), raw.copyOfRange(32, 64))
        val key = try { if (v > 30) Sign.signedPrefixedMessageToKey(hash, data) else Sign.signedMessageHashToKey(hash, data) } catch (e: Exception) { return null }
        return Keys.toChecksumAddress(Keys.getAddress(key))
    }

    /** A call to the Safe: nonce(), getOwners() or getTransactionHash(...), answered from its state. */
    private fun answer(s: Safe, input: String): String {
        val args = Numeric.cleanHexPrefix(input).drop(8)
        fun word(i: Int) = BigInteger(args.substring(i * 64, i * 64 + 64), 16)
        fun address(i: Int) = "0x" + args.substring(i * 64 + 24, i * 64 + 64)
        val out = when (Numeric.cleanHexPrefix(input).take(8)) {
            NONCE -> encode(Uint256(s.nonce))
            GET_OWNERS -> encode(DynamicArray(Address::class.java, s.owners.map { Address(it) }))
            GET_TRANSACTION_HASH -> {
                val at = word(2).toInt() * 2
                val data = Numeric.hexStringToByteArray(args.substring(at + 64, at + 64 + word(at / 64).toInt() * 2))
                encode(Bytes32(safeTxHash(s, address(0), word(1), data, word(3).toInt(), word(4), word(5), word(6), address(7), address(8), word(9))))
            }
            else -> fail(400, "execution-reverted", "execution reverted")
        }
        return Numeric.toHexString(out)
    }

    fun routes() = with(server) {
        // Ethereum JSON-RPC; the app puts its API token in the path. It only ever makes eth_call to a Gnosis Safe.
        route("POST", "/ethNode/rpc/{net}/{token}", auth = false) { r ->
            sessionFor(r.p(1))
            val b = r.json
            val reply = obj("jsonrpc" to "2.0", "id" to b.opt("id"))
            val call = b.optJSONArray("params")?.optJSONObject(0)
            if (b.optString("method") != "eth_call" || call == null)
                return@route reply.put("error", obj("code" to -32601, "message" to "the method ${b.optString("method")} does not exist/is not available"))
            try {
                val safe = safes.values.find { it.coin == NETS[r.p(0)] && it.address.equals(call.str("to"), true) }
                    ?: fail(400, "execution-reverted", "execution reverted: no contract at ${call.str("to")} on ${r.p(0)}")
                reply.put("result", answer(safe, call.str("data") ?: call.str("input") ?: ""))
            } catch (e: Exception) {
                reply.put("error", obj("code" to -32000, "message" to (if (e is ApiError) e.message else "execution reverted")))
            }
        }
    }
}
