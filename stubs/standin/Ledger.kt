/*
 * Part of the stand-in server (see StandInServer.kt): keysets (device groups, devices and their xpubs), wallet
 * groups, accounts, addresses derived from the xpubs with bitcoinj, transactions built from the stored coins,
 * signatures (checked against the keys), health checks, recovery questions and key managers. The ledger is the
 * whole chain here: a broadcast is mined at once into the next block and pays any address it knows. An Ethereum
 * keyset's wallet is a Gnosis Safe: Ethereum.kt answers for it where the hooks below ask (server.eth).
 */
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bitcoinj.core.Address
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.TestNet3Params
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder
import org.json.JSONObject
import standin.StandInServer.Companion.API

private typealias User = StandInServer.User

internal class Ledger(private val server: StandInServer) {
    companion object {
        const val MIN_FEE_RATE = 2000L        // sat per 1000 vbytes: the relay floor
        const val MAX_FEE_TOTAL = 1_000_000L  // sat: the most fee one send may pay
        const val DUST = 546L

        /** Keyset layouts by label: signatures needed and the key locations expected ("e" is the server's own key). */
        val LAYOUTS = mapOf(
            "Phone" to (1 to listOf("a")),
            "Basic Multisig" to (2 to listOf("a", "f", "e")),
            "Key Shield" to (3 to listOf("a", "b", "c", "d", "e")),
            "Eth Basic Multisig" to (2 to listOf("a", "f", "e")),
            "Eth Shield" to (3 to listOf("a", "b", "c", "d", "e")))

        /** Keysets the app may ask for by group key, with the least tier rank that has them. */
        val GROUP_KEYS = mapOf("ethBasic" to ("Eth Basic Multisig" to 1), "ethShield" to ("Eth Shield" to 2))

        /** Sub-accounts each tier rank may open (silver, gold, platinum, diamond). */
        val SUB_ACCOUNTS = listOf(0, 1, 4, 4)
    }

    val groups = mutableListOf<DeviceGroup>()
    val addresses = mutableMapOf<String, Addr>()
    val txs = mutableMapOf<String, Tx>()
    val sigs = mutableMapOf<String, Sig>()
    var height = 0
    var feeRate = MIN_FEE_RATE  // the network's going fee rate (sat per 1000 vbytes); a run or test may change it
    private val questions = mutableMapOf<String, List<Qa>>()
    private val photos = mutableSetOf<String>()
    private val healthChecks = mutableListOf<Pair<User, JSONObject>>()
    private val resets = mutableListOf<Reset>()

    // ---- model ---------------------------------------------------------------------------------------

    inner class DeviceGroup(val user: User, val label: String) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        val requiredSignatures = LAYOUTS.getValue(label).first
        var expected = LAYOUTS.getValue(label).second
        var displayLabel: String? = null
        val devices = mutableListOf<Device>()
        val walletGroups = mutableListOf<WalletGroup>()
        val permissions = mutableListOf<Permission>()
        fun active(location: String) = devices.find { it.locationType == location && it.active }
    }

    inner class Device(val group: DeviceGroup, val locationType: String, val deviceType: String?, var xpub: String?, val secretKey: String?) {  // an e-mailed link: its key comes later
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        var active = true
        var lastUsedAt: String? = null
        var replacementDeviceId: String? = null
        var privateKey: DeterministicKey? = null  // the server's own key ("e") only: it signs recovery transactions
    }

    inner class WalletGroup(val group: DeviceGroup, val coinType: String) {
        val id = newId()
        val createdAt = now()
        val accounts = mutableListOf<Account>()
        val collections = mutableListOf<SubAccount>()
    }

    inner class SubAccount(val walletGroup: WalletGroup, var label: String?) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        var active = true
    }

    inner class Account(val walletGroup: WalletGroup, val keyPathAccount: Int, val label: String, val collection: SubAccount?) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        val keys = walletGroup.group.devices.filter { it.active && it.xpub != null && it.locationType in walletGroup.group.expected }.map { Key(this, it) }.toMutableList()  // a Safe swaps its owners
        val addrs = mutableListOf<Addr>()
        val utxos = mutableListOf<Utxo>()
        val partnerLinks = mutableListOf<Pair<String, String>>()  // partner id to the URI it is sent addresses at
        var current = newAddr(false)
        var change = newAddr(true)  // the next change address: the account shows it before a send uses it
        val params get() = if (walletGroup.coinType == "TBTC") TestNet3Params.get() else MainNetParams.get()
        val coinNumber get() = if (walletGroup.coinType == "TBTC") 1 else 0
        var retired = false  // its keys are no longer the keyset's: a successor took its place
        val active get() = !retired && (collection?.active ?: true)
        val balance get() = server.eth.balance(this) ?: utxos.filter { it.spentBy == null }.sumOf { it.value }

        fun newAddr(isChange: Boolean) = Addr(this, isChange, addrs.count { it.isChange == isChange }).also {
            addrs += it
            addresses[it.address] = it
        }
    }

    inner class Key(val account: Account, val device: Device) {
        val id = newId()
        val createdAt = now()
        val locationType = device.locationType
        val xpub = device.xpub!!

        /** The server's key ("e") derives change/index under its xpub; the others 49/coin/account/change/index, all unhardened. */
        fun path(change: Int, index: Int) = if (locationType == "e") listOf(change, index) else listOf(49, account.coinNumber, account.keyPathAccount, change, index)

        fun pub(change: Int, index: Int): String =
            path(change, index).fold(DeterministicKey.deserializeB58(xpub, MainNetParams.get())) { k, i ->
                HDKeyDerivation.deriveChildKey(k, ChildNumber(i, false))
            }.publicKeyAsHex

        /** Where that key comes from (BIP174): the xpub's fingerprint, then the path from it in little-endian words. */
        fun origin(change: Int, index: Int): ByteArray = path(change, index).let { path ->
            ByteBuffer.allocate(4 + 4 * path.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(DeterministicKey.deserializeB58(xpub, MainNetParams.get()).identifier, 0, 4).apply { path.forEach { putInt(it) } }.array()
        }

        /** The account's key (purpose/coin/account under the registered xpub; the server's key itself) as a BIP49 ypub (testnet upub). */
        val ypub: String get() {
            val root = DeterministicKey.deserializeB58(xpub, MainNetParams.get())
            val key = if (locationType == "e") root else listOf(49, account.coinNumber, account.keyPathAccount).fold(root) { k, i ->
                HDKeyDerivation.deriveChildKey(k, ChildNumber(i, false))
            }
            val ser = key.serializePublic(account.params)
            ByteBuffer.wrap(ser).putInt(if (account.coinNumber == 0) 0x049d7cb2 else 0x044a5262)
            return Base58.encode(ser + Sha256Hash.hashTwice(ser).copyOf(4))
        }

        /** The master key's fingerprint: the registered xpub's own when it is a master key, its parent's one level down; unknown deeper. */
        val masterFingerprint: String? get() = DeterministicKey.deserializeB58(xpub, MainNetParams.get()).let {
            when (it.depth) { 0 -> "%08x".format(it.fingerprint); 1 -> "%08x".format(it.parentFingerprint); else -> null }
        }
    }

    inner class Addr(val account: Account, val isChange: Boolean, val index: Int) {
        val id = newId()
        val createdAt = now()
        var usedAt: String? = null
        val pubs = account.keys.associateWith { it.pub(if (isChange) 1 else 0, index) }
        val witnessScript: Script? = if (pubs.size < 2) null else ScriptBuilder.createMultiSigOutputScript(
            account.walletGroup.group.requiredSignatures, pubs.values.sorted().map { ECKey.fromPublicOnly(unhex(it)) })
        val redeem: ByteArray = witnessScript?.let { byteArrayOf(0, 32) + Sha256Hash.hash(it.program) }
            ?: (byteArrayOf(0, 20) + Utils.sha256hash160(unhex(pubs.values.single())))
        val address: String = LegacyAddress.fromScriptHash(account.params, Utils.sha256hash160(redeem)).toBase58()

        fun scriptCode(key: Key): ByteArray =
            witnessScript?.program ?: ScriptBuilder.createP2PKHOutputScript(Utils.sha256hash160(unhex(pubs.getValue(key)))).program
    }

    inner class Utxo(val hash: String, val index: Int, val value: Long, val addr: Addr) {
        val createdAt = now()
        var spentBy: Tx? = null
        var reservedBy: Tx? = null
    }

    inner class Tx(val account: Account, val toAddress: String, val total: Long, val isExternal: Boolean, val initiator: User?) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        var fee = 0L
        var feeRate = 0L
        var manualFeeRate: Long? = null
        var memo: String? = null
        var inputs = listOf<Utxo>()
        var change: Addr? = null
        var unsignedHex: String? = null
        var txId: String? = null
        var blockHeight: Int? = null
        var recoveryTo: Account? = null  // a recovery transaction: the retired account's coins go to its successor
        val sigs = mutableListOf<Sig>()
    }

    /** A request for a key to sign: a transaction ("tx"), a health check, a two-factor sign-in or a recovery data reset. */
    inner class Sig(val kind: String, val key: Key?, val user: User, val tx: Tx? = null) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        var signedData: String? = null
        var deviceType = key?.device?.deviceType
        var signingUserId: String? = user.id
        val recoveryRequests = mutableListOf<JSONObject>()  // the newest first
        var requested = false  // a transaction lists a key's signature once it is asked for or made
    }

    inner class Permission(val group: DeviceGroup, val signer: User) {
        val id = newId()
        var role = "sign-only"
        var status = "invited"
        var locationType: String? = null
    }

    inner class Reset(val group: DeviceGroup) {
        val id = newId()
        val createdAt = now()
        val sigs = group.devices.filter { it.active && it.locationType != "e" }.mapNotNull { d -> keyOf(d)?.let { Sig("reset", it, group.user) } }
    }

    class Qa(val id: String, val question: String, val answerHash: String)

    // ---- what other parts ask ------------------------------------------------------------------------

    /** A new sign-up (silver) starts with its plan's empty keyset: the phone (pay) keyset, with no key yet. */
    fun newUserKeysets(user: User) {
        newGroup(user, "Phone")
    }

    fun newGroup(user: User, label: String) = DeviceGroup(user, label).also { g ->
        groups += g
        if ("e" in g.expected) {
            val own = HDKeyDerivation.createMasterPrivateKey(randomBytes(32))
            g.devices += Device(g, "e", "casa", own.serializePubB58(MainNetParams.get()), null).also { it.privateKey = own }
        }
    }

    fun forget(user: User) {
        addresses.values.removeAll { it.account.walletGroup.group.user == user }
        txs.values.removeAll { it.account.walletGroup.group.user == user }
        groups.removeAll { it.user == user }
        groups.forEach { g -> g.permissions.removeAll { it.signer == user } }
        questions.remove(user.id)
        photos.remove(user.id)
        healthChecks.removeAll { it.first == user }
        resets.removeAll { it.group.user == user }
        sigs.values.removeAll { it.user == user }
    }

    fun questions(user: User) = questions[user.id] ?: emptyList()
    fun hasRecoveryPhoto(user: User) = user.id in photos
    fun isCosigner(user: User) = groups.any { g -> g.user != user && g.permissions.any { it.signer == user && it.status == "accepted" } }
    fun hardwareKey(user: User) = groups.filter { it.user == user }.flatMap { it.devices }
        .firstOrNull { it.active && it.locationType !in listOf("a", "e") && keyOf(it) != null }?.let { keyOf(it) }

    /** The inheritance application, as the inheritance form left it: a Key Shield with a sixth key location ("g") assigned to a key manager; complete once a key is there. */
    fun inheritanceStatus(user: User) = groups.find { g -> g.user == user && "g" in g.expected && g.permissions.any { it.locationType == "g" } }
        ?.let { if (it.active("g")?.xpub != null) "complete" else "pending" }

    fun twoFactorSignature(user: User) = Sig("2fa", hardwareKey(user), user).also { sigs[it.id] = it }

    fun followMail(purpose: String, user: User, body: JSONObject?) {
        if (purpose.startsWith("link:")) return linkKey(purpose.removePrefix("link:"), body?.str("xpub"))
        val perm = groups.flatMap { it.permissions }.find { "accept:${it.id}" == purpose && it.signer == user }
            ?: fail(404, "not-found", "This link has expired.")
        perm.status = "accepted"
    }

    /** Coins a buy order delivers from outside: a transaction paying the account's current address. */
    fun credit(account: Account, value: Long): Tx {
        val t = Tx(account, account.current.address, value, true, null)
        // The txid is 32 random bytes, not the double SHA-256 of any serialized transaction as on
        // the Bitcoin network, so it cannot be looked up or recomputed from a transaction.
        t.txId = hex(randomBytes(32))
        t.blockHeight = ++height
        txs[t.id] = t
        account.utxos += Utxo(t.txId!!, 0, value, account.current)
        account.current.usedAt = now()
        return t
    }

    fun account(r: StandInServer.Req, id: String) = groups.filter { canSee(r.user, it) }
        .flatMap { g -> g.walletGroups.flatMap { it.accounts } }.find { it.id == id } ?: fail(404, "not-found", "No wallet account $id.")

    private fun keyOf(d: Device) = d.group.walletGroups.flatMap { it.accounts }.flatMap { it.keys }.firstOrNull { it.device == d }

    private fun canSee(user: User, g: DeviceGroup) = g.user == user || g.permissions.any { it.signer == user && it.status == "accepted" }

    private fun group(r: StandInServer.Req, id: String) = groups.find { it.id == id && canSee(r.user, it) } ?: fail(404, "not-found", "No keyset $id.")

    private fun ownGroup(r: StandInServer.Req, id: String) = group(r, id).takeIf { it.user == r.user } ?: fail(403, "forbidden", "Only the owner may change this keyset.")

    private fun device(r: StandInServer.Req, id: String) = groups.filter { canSee(r.user, it) }.flatMap { it.devices }.find { it.id == id }
        ?: fail(404, "not-found", "No device $id.")

    private fun tx(r: StandInServer.Req, id: String) = txs[id]?.takeIf { canSee(r.user, it.account.walletGroup.group) } ?: fail(404, "not-found", "No transaction $id.")

    private fun sig(r: StandInServer.Req, id: String) = sigs[id]?.takeIf { it.user == r.user || it.signingUserId == r.user.id }
        ?: fail(404, "not-found", "No signature $id.")

    private fun walletGroup(r: StandInServer.Req, id: String) = groups.filter { canSee(r.user, it) }.flatMap { it.walletGroups }.find { it.id == id }
        ?: fail(404, "not-found", "No wallet group $id.")

    // ---- JSON ----------------------------------------------------------------------------------------

    // The server's own key ("e") shows its xpub in an account's keys only, not as a device.
    private fun deviceJson(d: Device, withSecret: Boolean = false) = obj("id" to d.id, "xpub" to d.xpub?.takeIf { d.locationType != "e" }, "deviceType" to d.deviceType,
        "locationType" to d.locationType, "replacementDeviceId" to d.replacementDeviceId, "active" to d.active, "createdAt" to d.createdAt,
        "updatedAt" to d.updatedAt, "userId" to d.group.user.id, "backedUp" to false, "secretKey" to d.secretKey?.takeIf { withSecret },
        "lastUsedAt" to d.lastUsedAt)

    private fun permissionJson(p: Permission) = obj("id" to p.id, "signingUser" to server.userJson(p.signer), "role" to p.role,
        "status" to p.status, "deviceGroupId" to p.group.id, "signingUserId" to p.signer.id, "locationType" to p.locationType)

    private fun groupJson(g: DeviceGroup, user: User) = obj("id" to g.id, "label" to g.label, "requiredSignatures" to g.requiredSignatures,
        "expectedLocationTypes" to arr(g.expected), "createdAt" to g.createdAt, "updatedAt" to g.updatedAt, "userId" to g.user.id,
        "user" to server.userJson(g.user), "devices" to arr(g.devices.sortedBy { !it.active }.map { deviceJson(it) }), "isRestricted" to (g.user != user),
        "walletGroups" to arr(g.walletGroups.map { obj("id" to it.id, "_coinType" to it.coinType, "createdAt" to it.createdAt,
            "updatedAt" to it.createdAt, "deviceGroupId" to g.id, "userId" to g.user.id) }),
        "displayLabel" to g.displayLabel, "deviceGroupPermissions" to arr(g.permissions.map { permissionJson(it) }),
        "defaultHardenedKeyPathPurpose" to server.eth.purpose(g))

    private fun addrJson(x: Addr) = obj("address" to x.address, "_coinType" to x.account.walletGroup.coinType, "createdAt" to x.createdAt,
        "id" to x.id, "ingestLockedUntil" to x.createdAt, "isChange" to x.isChange, "keyPathAddress" to x.index,
        "publicKeys" to arr(x.pubs.values.sorted()), "updatedAt" to (x.usedAt ?: x.createdAt), "usedAt" to x.usedAt, "walletAccountId" to x.account.id)

    fun keyJson(k: Key) = obj("createdAt" to k.createdAt, "deviceId" to k.device.id, "id" to k.id, "keyPathAccount" to k.account.keyPathAccount,
        "keyPathCoinType" to k.account.coinNumber, "keyPathPurpose" to 49, "locationType" to k.locationType, "updatedAt" to k.createdAt,
        "walletAccountId" to k.account.id, "xpub" to k.xpub, "device" to deviceJson(k.device), "coinType" to k.account.walletGroup.coinType,
        "walletAccountCollectionLabel" to k.account.collection?.label, "ypub" to k.ypub, "masterFingerprint" to k.masterFingerprint).also { server.eth.keyJson(k, it) }

    private fun accountJson(a: Account): JSONObject = obj("active" to a.active, "changeAddress" to a.change?.let { addrJson(it) }, "changeAddressId" to a.change?.id,
        "_coinType" to a.walletGroup.coinType, "createdAt" to a.createdAt, "currentAddress" to addrJson(a.current), "currentAddressId" to a.current.id,
        "id" to a.id, "keyPathAccount" to a.keyPathAccount, "keyPathCoinType" to a.coinNumber, "keyPathPurpose" to 49,
        "keys" to arr(a.keys.map { keyJson(it) }), "label" to a.label,
        "maxChangeAddressPath" to a.addrs.filter { it.isChange }.maxOfOrNull { it.index },
        "maxReceivingAddressPath" to a.addrs.filter { !it.isChange }.maxOf { it.index },
        "requiredSignatures" to a.walletGroup.group.requiredSignatures, "updatedAt" to a.updatedAt, "walletGroupId" to a.walletGroup.id,
        "walletAccountCollectionId" to a.collection?.id, "walletGroup" to obj("userId" to a.walletGroup.group.user.id, "deviceGroupId" to a.walletGroup.group.id),
        "keyPathPurposeIsHardened" to false,
        "recoveryTransactions" to arr(txs.values.filter { it.recoveryTo == a }.sortedBy { it.createdAt }.map { txJson(it) })).also { server.eth.accountJson(a, it) }

    private fun collectionJson(c: SubAccount) = obj("id" to c.id, "label" to c.label, "walletGroupId" to c.walletGroup.id, "active" to c.active,
        "walletAccounts" to arr(c.walletGroup.accounts.filter { it.collection == c }.map { accountJson(it) }),
        "createdAt" to c.createdAt, "updatedAt" to c.updatedAt)

    private fun walletGroupJson(w: WalletGroup, user: User = w.group.user) = obj("_coinType" to w.coinType, "createdAt" to w.createdAt,
        "deviceGroupId" to w.group.id, "deviceGroup" to groupJson(w.group, user),
        "id" to w.id, "updatedAt" to w.createdAt, "userId" to w.group.user.id,
        "walletAccounts" to arr(w.accounts.filter { it.collection == null }.map { accountJson(it) }),
        "walletAccountCollections" to arr(w.collections.map { collectionJson(it) }))

    // A transaction's signature names its key once it is made; a request names only whom it asks (signingUserId).
    fun sigJson(s: Sig) = s.key?.takeIf { s.kind != "tx" || s.signedData != null }.let { key -> obj("createdAt" to s.createdAt, "deviceType" to s.deviceType,
        "id" to s.id, "key" to key?.let { keyJson(it) }, "keyId" to key?.id, "signedData" to s.signedData, "transactionId" to s.tx?.id, "updatedAt" to s.updatedAt,
        "signingUserId" to s.signingUserId, "isTwoFactor" to (s.kind == "2fa"), "recoveryRequests" to arr(s.recoveryRequests)) }

    fun txJson(t: Tx, withAccount: Boolean = true) = obj("id" to t.id, "toAddress" to t.toAddress, "total" to (if (t.isExternal) "${t.total}" else "-${t.total}"),
        "fee" to t.fee, "manualFeeRate" to t.manualFeeRate, "txId" to t.txId, "changeAddressPath" to t.change?.index, "feeRate" to t.feeRate,
        "isExternal" to t.isExternal, "createdAt" to t.createdAt, "updatedAt" to t.updatedAt, "walletAccountId" to t.account.id,
        "walletAccount" to (if (withAccount) accountJson(t.account) else null), "signatures" to arr(t.sigs.filter { it.requested || it.signedData != null }.map { sigJson(it) }), "initiatingUserId" to t.initiator?.id,
        "memo" to t.memo, "blockDepth" to t.blockHeight?.let { height - it + 1 }, "txMetaData" to server.eth.txMetaData(t),
        "recoveryWalletAccountId" to t.recoveryTo?.id)

    private fun utxoJson(u: Utxo) = obj("id" to "${u.hash}/${u.index}", "address" to u.addr.address, "_coinType" to u.addr.account.walletGroup.coinType,
        "isChange" to u.addr.isChange, "usedAt" to u.addr.usedAt, "keyPathAddress" to u.addr.index, "publicKeys" to arr(u.addr.pubs.values.sorted()),
        "ingestLockedUntil" to u.createdAt, "createdAt" to u.createdAt, "updatedAt" to u.createdAt, "walletAccountId" to u.addr.account.id, "value" to u.value)

    private fun balanceJson(value: Long, pending: Long) =
        obj("unconfirmed_balance" to 0, "balance" to value, "final_balance" to value, "pending_buy_order_balance" to pending)

    private fun toSignJson(t: Tx): JSONObject {
        val p = t.account.params
        val btx = Transaction(p, unhex(t.unsignedHex!!))
        return obj("txData" to t.unsignedHex, "keys" to arr(t.account.keys.map { keyJson(it) }),
            "tx" to obj("hash" to btx.txId.toString(), "witnessHash" to btx.wTxId.toString(), "version" to btx.version, "hex" to t.unsignedHex,
                "inputs" to arr(t.inputs.map { u ->
                    obj("prevout" to obj("hash" to u.hash, "index" to u.index), "script" to hex(byteArrayOf(u.addr.redeem.size.toByte()) + u.addr.redeem),
                        "witness" to (u.addr.witnessScript?.let { "00" + hex(it.program) } ?: ""), "sequence" to TransactionInput.NO_SEQUENCE,
                        "address" to u.addr.address)
                }),
                "outputs" to arr(btx.outputs.map { obj("address" to it.scriptPubKey.getToAddress(p).toString(), "value" to it.value.value) })),
            "utxoLookup" to JSONObject().apply { t.inputs.forEach { put("${it.hash}/${it.index}", utxoJson(it)) } })
    }

    // ---- routes --------------------------------------------------------------------------------------

    fun routes() = with(server) {
        route("GET", "$API/deviceGroups") { r -> arr(groups.filter { canSee(r.user, it) }.map { groupJson(it, r.user) }) }
        route("POST", "$API/deviceGroups") { r ->
            val (label, rank) = GROUP_KEYS[r.json.str("groupKey")] ?: fail(400, "validation-error", "Unknown keyset.")
            if (r.user.tierRank < rank) fail(403, "forbidden", "Your plan does not include this keyset.")
            if (groups.any { it.user == r.user && it.label == label }) fail(400, "validation-error", "You already have this keyset.")
            groupJson(newGroup(r.user, label), r.user)
        }
        route("PUT", "$API/deviceGroups/{id}") { r ->
            val g = ownGroup(r, r.p(0))
            g.displayLabel = r.json.str("displayLabel")
            g.updatedAt = now()
            groupJson(g, r.user)
        }
        route("GET", "$API/deviceGroups/{id}/devices") { r -> arr(group(r, r.p(0)).devices.sortedBy { !it.active }.map { deviceJson(it) }) }
        route("POST", "$API/deviceGroups/{id}/devices") { r -> deviceJson(addDevice(ownGroup(r, r.p(0)), r.json)) }
        route("GET", "$API/deviceGroups/{id}/currentKeys") { r ->
            val g = group(r, r.p(0))
            arr(g.walletGroups.flatMap { it.accounts }.flatMap { it.keys }.filter { it.device.active && !it.account.retired && it.locationType == r.query["locationType"] }.map { keyJson(it) })
        }
        route("PUT", "$API/deviceGroups/{id}/expectedLocationTypes") { r ->
            val g = ownGroup(r, r.p(0))
            val wanted = r.json.optJSONArray("expectedLocationTypes")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            // A keyset takes setups of its layout's size; a 3-of-5 one may add a sixth key (inheritance). New locations start without a key.
            val size = LAYOUTS.getValue(g.label).second.size
            if (wanted == null || wanted.size !in size..size + (if (g.requiredSignatures == 3) 1 else 0) || "e" !in wanted)
                fail(400, "validation-error", "Not a key setup for this keyset.")
            g.expected = wanted
            g.updatedAt = now()
            keysChanged(g)
        }
        route("POST", "$API/deviceGroups/{id}/deviceGroupPermissions") { r -> permissionJson(permit(ownGroup(r, r.p(0)), r.json)) }
        route("PUT", "$API/deviceGroupPermissions/{id}") { r ->
            val p = permission(r, r.p(0)); val b = r.json
            b.str("role")?.let { p.role = it }
            if (b.has("locationType")) p.locationType = b.str("locationType")
            permissionJson(p)
        }
        route("DELETE", "$API/deviceGroupPermissions/{id}") { r -> permission(r, r.p(0)).let { it.group.permissions.remove(it) } }

        route("GET", "$API/devices/{id}") { r -> deviceJson(device(r, r.p(0)), r.query["includeSecretKey"] == "true") }
        route("PUT", "$API/devices/{id}") { r ->  // both callers mark the key compromised: it must be replaced
            val d = device(r, r.p(0)).takeIf { it.group.user == r.user } ?: fail(403, "forbidden", "Not your key.")
            d.active = false
            d.updatedAt = now()
            deviceJson(d)
        }
        route("PUT", "$API/devices/{id}/resend") { r -> mailLink(device(r, r.p(0))) }
        route("GET", "$API/devices/{id}/signatures") { r ->
            val d = device(r, r.p(0))
            arr(sigs.values.filter { it.kind == "health" && it.key?.device == d }.map { sigJson(it) })
        }
        route("POST", "$API/devices/{id}/signatures") { r ->
            val key = keyOf(device(r, r.p(0))) ?: fail(400, "validation-error", "This key is not part of a wallet yet.")
            sigJson(Sig("health", key, r.user).also { sigs[it.id] = it })
        }
        route("GET", "$API/signatures/{id}") { r -> sigJson(sig(r, r.p(0))) }
        route("PUT", "$API/signatures/{id}") { r ->
            val s = sig(r, r.p(0))
            val signed = r.json.optJSONArray("externalSignatures")?.optString(0) ?: fail(400, "validation-error", "No signature.")
            verifyMessage(s, signed)
            s.signedData = signed
            s.updatedAt = now()
            s.key?.device?.lastUsedAt = s.updatedAt
        }
        route("DELETE", "$API/signatures/{id}") { r ->
            val s = sig(r, r.p(0)).takeIf { it.signedData == null } ?: fail(400, "validation-error", "The signature is already made.")
            if (s.tx == null) sigs.remove(s.id)
            else s.apply {  // a transaction keeps its key's entry: the request is withdrawn, so the key can be asked again
                requested = false
                recoveryRequests.clear()
                deviceType = key?.device?.deviceType
                signingUserId = user.id
                updatedAt = now()
            }
        }
        route("PUT", "$API/signatures/{id}/resend") { r -> sig(r, r.p(0)).let { s -> mail(users[s.signingUserId] ?: s.user, "A signature is requested", null) } }
        route("POST", "$API/signatures/{id}/recoveryRequests") { r ->
            val s = sig(r, r.p(0))
            val ok = answersMatch(r.user, r.json.getJSONArray("recoveryQuestions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } })
            obj("id" to newId(), "state" to (if (ok) "pending" else "rejected"),
                "timelockExpiration" to (if (ok) java.time.Instant.now().plusSeconds(7 * 24 * 3600).toString() else null)).also { s.recoveryRequests.add(0, it) }
        }

        route("GET", "$API/walletGroups") { r -> arr(groups.filter { it.user == r.user }.flatMap { it.walletGroups }.map { walletGroupJson(it) }) }
        route("GET", "$API/walletGroups/cosigning") { r ->
            arr(groups.filter { it.user != r.user && canSee(r.user, it) }.flatMap { it.walletGroups }.map { walletGroupJson(it, r.user) })
        }
        route("GET", "$API/walletGroups/{id}") { r -> walletGroupJson(walletGroup(r, r.p(0))) }
        route("GET", "$API/walletGroups/{id}/balanceSummary") { r ->
            val w = walletGroup(r, r.p(0))
            val live = w.accounts.filter { it.active }
            fun pending(list: List<Account>) = list.sumOf { server.commerce.pending(it.id) }
            obj("total" to balanceJson(live.sumOf { it.balance }, pending(live)),
                "balanceByAccountId" to JSONObject().apply { w.accounts.forEach { put(it.id, balanceJson(it.balance, pending(listOf(it)))) } },
                "balanceByCollectionId" to JSONObject().apply {
                    w.collections.forEach { c -> w.accounts.filter { it.collection == c }.let { put(c.id, balanceJson(it.sumOf { a -> a.balance }, pending(it))) } }
                    w.accounts.filter { it.collection == null }.let { put("primary", balanceJson(it.sumOf { a -> a.balance }, pending(it))) }
                })
        }
        route("POST", "$API/walletGroups/{id}/walletAccountCollections") { r ->
            val w = walletGroup(r, r.p(0)).takeIf { it.group.user == r.user } ?: fail(403, "forbidden", "Not your wallet.")
            uniqueLabel(w, r.json.str("label"), null)
            if (w.collections.count { it.active } >= SUB_ACCOUNTS[r.user.tierRank]) fail(403, "forbidden", "Your plan allows no more sub-accounts.")
            val c = SubAccount(w, r.json.str("label")).also { w.collections += it }
            w.accounts += Account(w, w.accounts.size, c.label ?: "Sub-account", c)
            collectionJson(c)
        }
        route("PUT", "$API/walletAccountCollections/{id}") { r ->
            val c = groups.filter { it.user == r.user }.flatMap { it.walletGroups }.flatMap { it.collections }.find { it.id == r.p(0) }
                ?: fail(404, "not-found", "No sub-account ${r.p(0)}.")
            val b = r.json
            if (b.has("label")) c.label = b.str("label").also { uniqueLabel(c.walletGroup, it, c) }
            if (b.has("active")) c.active = b.getBoolean("active")
            c.updatedAt = now()
            collectionJson(c)
        }

        route("GET", "$API/walletAccounts/{id}") { r ->
            val a = account(r, r.p(0))
            if (r.query["checkForNewAddress"] == "1" && a.current.usedAt != null) { a.current = a.newAddr(false); a.updatedAt = now() }
            accountJson(a)
        }
        route("GET", "$API/walletAccounts/{id}/balance") { r -> account(r, r.p(0)).let { balanceJson(it.balance, server.commerce.pending(it.id)) } }
        route("GET", "$API/walletAccounts/{id}/balanceByAddress") { r ->
            val a = account(r, r.p(0))
            arr(a.addrs.map { x -> obj("address" to x.address, "balance" to a.utxos.filter { it.addr == x && it.spentBy == null }.sumOf { it.value }) })
        }
        route("GET", "$API/walletAccounts/{id}/coins") { r -> obj("count" to account(r, r.p(0)).utxos.count { it.spentBy == null }) }
        route("GET", "$API/walletAccounts/{id}/transactions") { r ->
            val a = account(r, r.p(0))
            arr(txs.values.filter { it.account == a }.sortedByDescending { it.createdAt }.map { txJson(it) })
        }
        route("POST", "$API/walletAccounts/{id}/transactions") { r -> txJson(account(r, r.p(0)).let { server.eth.createTx(r, it) ?: createTx(r, it) }) }
        route("GET", "$API/walletAccounts/{id}/transactions/feeRateEstimate") { r -> account(r, r.p(0)); obj("feeRate" to feeRate) }
        route("POST", "$API/walletAccounts/{id}/ingest") { r -> account(r, r.p(0)) }  // the ledger is always current
        route("POST", "$API/walletAccounts/{id}/walletAccountPartnerMappings") { r ->
            val a = account(r, r.p(0))
            if (r.json.str("postURI").isNullOrBlank() || r.json.str("partnerId").isNullOrBlank()) fail(400, "validation-error", "postURI and partnerId are required.")
            a.partnerLinks += r.json.getString("partnerId") to r.json.getString("postURI")
        }

        route("GET", "$API/transactions") { r -> exportCsv(r) }
        route("GET", "$API/transactions/{id}") { r -> txJson(tx(r, r.p(0))) }
        route("PUT", "$API/transactions/{id}") { r ->
            val t = tx(r, r.p(0))
            t.memo = r.json.str("memo")
            t.updatedAt = now()
            txJson(t)
        }
        route("DELETE", "$API/transactions/{id}") { r ->
            val t = tx(r, r.p(0)).takeIf { it.txId == null } ?: fail(400, "validation-error", "A sent transaction cannot be cancelled.")
            t.inputs.forEach { it.reservedBy = null }
            t.sigs.forEach { sigs.remove(it.id) }
            txs.remove(t.id)
        }
        route("GET", "$API/transactions/{id}/toSign") { r ->
            server.eth.toSign(tx(r, r.p(0)))?.let { return@route it }
            val t = tx(r, r.p(0)).takeIf { it.unsignedHex != null } ?: fail(400, "validation-error", "Nothing to sign.")
            toSignJson(t).apply { if (r.query["includePsbt"] == "true") put("psbt", hex(psbtOf(t).serialize())) }
        }
        route("POST", "$API/transactions/{id}/signatures") { r -> tx(r, r.p(0)).let { server.eth.sign(r, it) ?: signTx(r, it) } }
        route("POST", "$API/transactions/{id}/send") { r -> txJson(tx(r, r.p(0)).let { server.eth.broadcast(it) ?: broadcast(it) }) }

        route("GET", "$API/recoveryQuestions") { r -> arr(questions(r.user).map { obj("id" to it.id, "question" to it.question) }) }
        route("POST", "$API/recoveryQuestions") { r ->
            val list = r.array.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            if (list.any { it.str("question").isNullOrBlank() || it.str("answer").isNullOrBlank() }) fail(400, "validation-error", "Each question needs an answer.")
            questions[r.user.id] = list.map { Qa(newId(), it.getString("question"), norm(it.getString("answer"))) }
            arr(questions(r.user).map { obj("id" to it.id, "question" to it.question) })
        }
        route("PUT", "$API/recoveryQuestions") { r ->
            val updates = r.array.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            questions[r.user.id] = questions(r.user).map { q ->
                updates.find { it.str("id") == q.id }?.let { Qa(q.id, it.getString("question"), norm(it.getString("answer"))) } ?: q
            }
            if (updates.any { u -> questions(r.user).none { it.id == u.str("id") } }) fail(404, "not-found", "No such recovery question.")
        }
        route("GET", "$API/recoveryHealthChecks") { r -> arr(healthChecks.filter { it.first == r.user }.map { it.second }) }
        route("POST", "$API/recoveryHealthChecks") { r ->
            val b = r.json
            val answers = b.optJSONArray("recoveryData")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            val at = now()
            obj("id" to newId(), "userId" to r.user.id, "createdAt" to at, "updatedAt" to at, "type" to (b.str("type") ?: "QUESTIONS"),
                "status" to if (answersMatch(r.user, answers)) "SUCCESS" else "FAILURE").also { healthChecks += r.user to it }
        }
        route("POST", "$API/recoveryPhotos") { r ->
            if (r.text.isBlank()) fail(400, "validation-error", "No photo.")
            photos += r.user.id
        }
        route("GET", "$API/recoveryDataResets") { r -> arr(resets.filter { it.group.user == r.user }.map { resetJson(it) }) }
        route("POST", "$API/recoveryDataResets") { r ->
            val g = ownGroup(r, r.json.str("deviceGroupId") ?: "")
            val reset = Reset(g).takeIf { it.sigs.isNotEmpty() } ?: fail(400, "validation-error", "This keyset has no keys to sign a reset.")
            reset.sigs.forEach { sigs[it.id] = it }
            resets += reset
            resetJson(reset)
        }
        route("DELETE", "$API/recoveryDataResets/{id}") { r ->
            val reset = resets.find { it.id == r.p(0) && it.group.user == r.user } ?: fail(404, "not-found", "No reset ${r.p(0)}.")
            resets.remove(reset)
            reset.sigs.forEach { sigs.remove(it.id) }
        }
    }

    private fun resetJson(x: Reset) = obj("id" to x.id, "userId" to x.group.user.id, "createdAt" to x.createdAt,
        "updatedAt" to (x.sigs.mapNotNull { s -> s.signedData?.let { s.updatedAt } }.maxOrNull() ?: x.createdAt),
        "signatures" to arr(x.sigs.map { sigJson(it) }), "deviceGroupId" to x.group.id,
        "sigThresholdMet" to (x.sigs.count { it.signedData != null } >= x.group.requiredSignatures), "usesLeft" to 1)

    // ---- keysets -------------------------------------------------------------------------------------

    private fun addDevice(g: DeviceGroup, b: JSONObject): Device {
        val location = b.str("locationType") ?: fail(400, "validation-error", "locationType is required.")
        if (location !in g.expected || location == "e") fail(400, "validation-error", "This keyset takes no key at location $location.")
        if (g.active(location) != null) fail(400, "validation-error", "This keyset already has a key at location $location.")
        val xpub = b.str("xpub")?.also { checkXpub(it) }
        val d = Device(g, location, b.str("deviceType") ?: b.str("type"), xpub, b.str("secretKey"))
        g.devices.filter { it.locationType == location && !it.active && it.replacementDeviceId == null }.forEach { it.replacementDeviceId = d.id }
        g.devices += d
        g.updatedAt = now()
        if (xpub == null) mailLink(d)
        keyArrived(d)
        return d
    }

    private fun checkXpub(xpub: String) {
        try { DeterministicKey.deserializeB58(xpub, MainNetParams.get()) } catch (e: Exception) { fail(400, "validation-error", "Not a valid xpub.") }
    }

    private fun keyArrived(d: Device) {
        keysChanged(d.group)
        server.eth.keyAdded(d.group, d)
    }

    /** A hardware key linked by e-mail: the mailed link opens the portal, whose part is to post the device's key to it (as the browser does). */
    private fun mailLink(d: Device) =
        server.mail(d.group.permissions.find { it.locationType == d.locationType }?.signer ?: d.group.user, "Connect your hardware wallet", "link:${d.id}")

    private fun linkKey(deviceId: String, xpub: String?) {
        val d = groups.flatMap { it.devices }.find { it.id == deviceId && it.active && it.xpub == null } ?: fail(404, "not-found", "This link has expired.")
        checkXpub(xpub ?: fail(400, "validation-error", "xpub is required."))
        d.xpub = xpub
        d.updatedAt = now()
        d.group.updatedAt = d.updatedAt
        keyArrived(d)
    }

    /**
     * Every expected key present: the keyset's bitcoin wallet opens (an Ethereum keyset's Safe opens in Ethereum.kt).
     * Once open, each account over other keys than the keyset's current ones (a key replaced, the layout changed) retires; its successor over the current keys comes first, and its coins wait in a recovery transaction.
     */
    private fun keysChanged(g: DeviceGroup) {
        if (g.label.startsWith("Eth") || !g.expected.all { g.active(it)?.xpub != null }) return
        if (g.walletGroups.isEmpty()) {
            val w = WalletGroup(g, "BTC").also { g.walletGroups += it }
            w.accounts += Account(w, 0, "Bitcoin", null)
            return
        }
        val current = g.expected.map { g.active(it)!! }.toSet()
        g.walletGroups.forEach { w ->
            w.accounts.filter { a -> !a.retired && a.keys.map { it.device }.toSet() != current }.forEach { old ->
                old.retired = true
                old.updatedAt = now()
                val new = Account(w, old.keyPathAccount, old.label, old.collection).also { w.accounts.add(0, it) }
                recoveryTx(old, new)
            }
        }
    }

    /** All of a retired account's coins to its successor, less the fee; the server's own key signs it at once. */
    private fun recoveryTx(from: Account, to: Account) {
        val coins = from.utxos.filter { it.spentBy == null && it.reservedBy == null }
        val fee = feeFor(from, feeRate, coins.size, 1)
        val amount = coins.sumOf { it.value } - fee
        if (amount <= DUST) return
        val p = from.params
        val btx = spending(p, coins)
        btx.addOutput(Coin.valueOf(amount), Address.fromString(p, to.current.address))
        val owner = from.walletGroup.group.user
        val t = Tx(from, to.current.address, amount, false, owner).apply {
            this.fee = fee
            feeRate = this@Ledger.feeRate
            inputs = coins
            unsignedHex = hex(btx.bitcoinSerialize())
            recoveryTo = to
            coins.forEach { it.reservedBy = this }
            askKeys(this, owner)
            txs[id] = this
        }
        val own = t.sigs.find { it.key?.device?.privateKey != null } ?: return
        own.signedData = coins.indices.joinToString(",") { i ->
            val u = coins[i]
            val hash = sighash(btx, i, u, own.key!!)
            val prv = listOf(if (u.addr.isChange) 1 else 0, u.addr.index).fold(own.key!!.device.privateKey!!) { k, i2 -> HDKeyDerivation.deriveChildKey(k, ChildNumber(i2, false)) }
            hex(prv.sign(hash).encodeToDER())
        }
        own.deviceType = "casa-recovery"
    }

    private fun permit(g: DeviceGroup, b: JSONObject): Permission {
        b.optJSONObject("signingUser")?.str("email")?.trim()?.lowercase()?.let { email ->
            val signer = server.users.values.find { it.email == email } ?: fail(400, "validation-error", "No account uses $email.")
            if (signer == g.user || g.permissions.any { it.signer == signer }) fail(400, "validation-error", "This key manager has already been added.")
            return Permission(g, signer).also { p ->
                g.permissions += p
                server.mail(signer, "You are invited to manage a key", "accept:${p.id}")
            }
        }
        val id = b.str("signingUserId")
        val p = g.permissions.find { it.signer.id == id }
            ?: if (id == g.user.id) Permission(g, g.user).also { it.status = "accepted"; g.permissions += it }  // the owner manages a key herself
            else fail(404, "not-found", "No such key manager.")
        p.locationType = b.str("locationType")
        b.str("role")?.let { p.role = it }
        return p
    }

    /** The app recognises a duplicate sub-account name by this text only. */
    private fun uniqueLabel(w: WalletGroup, label: String?, self: SubAccount?) {
        if (w.collections.any { it != self && it.label == label }) fail(400, "validation-error", "Another WalletAccountCollection is using this label")
    }

    private fun permission(r: StandInServer.Req, id: String) =
        groups.filter { it.user == r.user }.flatMap { it.permissions }.find { it.id == id } ?: fail(404, "not-found", "No key manager $id.")

    // ---- signatures ----------------------------------------------------------------------------------

    /** A message signature (health check, two-factor, reset) signs the signature id with the key at purpose/coin/account/0/0. */
    private fun verifyMessage(s: Sig, signed: String) {
        val key = s.key?.takeIf { it.locationType != "e" } ?: fail(400, "validation-error", "No key of yours is asked to sign this.")
        val got = try { ECKey.signedMessageToKey(s.id, signed).publicKeyAsHex } catch (e: Exception) { null }
        if (got != key.pub(0, 0)) fail(400, "invalid-signature", "The signature does not match the key.")
    }

    private fun norm(answer: String) = sha256(answer.trim().lowercase())

    private fun answersMatch(user: User, given: List<JSONObject>) = questions(user).let { stored ->
        stored.isNotEmpty() && stored.all { q ->
            given.any { (it.str("id") == q.id || it.str("question") == q.question) && it.str("answer")?.let { a -> norm(a) } == q.answerHash }
        }
    }

    // ---- transactions --------------------------------------------------------------------------------

    /** The fee at [rate] (sat per 1000 vbytes, rounded up) of a send from [a] spending [inputs] coins to [outputs] outputs. */
    private fun feeFor(a: Account, rate: Long, inputs: Int, outputs: Int) = (rate * (11 + inputs * (if (a.keys.size == 1) 91 else 140) + outputs * 32) + 999) / 1000

    /** An unsigned transaction spending [coins], its outputs still to add. */
    private fun spending(p: NetworkParameters, coins: List<Utxo>) = Transaction(p).also { btx ->
        coins.forEach { u -> btx.addInput(TransactionInput(p, btx, ByteArray(0), TransactionOutPoint(p, u.index.toLong(), Sha256Hash.wrap(u.hash)), Coin.valueOf(u.value))) }
    }

    /** What [key] signs for input [i], coin [u] (segwit, SIGHASH_ALL). */
    private fun sighash(btx: Transaction, i: Int, u: Utxo, key: Key) =
        btx.hashForWitnessSignature(i, u.addr.scriptCode(key), Coin.valueOf(u.value), Transaction.SigHash.ALL, false)

    /** Each of the account's keys is asked to sign [t]. */
    fun askKeys(t: Tx, user: User) = t.account.keys.forEach { k -> t.sigs += Sig("tx", k, user, t).also { sigs[it.id] = it } }

    private fun createTx(r: StandInServer.Req, a: Account): Tx {
        val b = r.json
        val amount = b.get("total").toString().toLongOrNull()?.takeIf { it > DUST } ?: fail(400, "validation-error", "The amount is too small.")
        val to = b.getString("toAddress")
        val toAddress = try { Address.fromString(a.params, to) } catch (e: Exception) { fail(400, "validation-error", "Not a valid address for this wallet.") }
        val manual = b.opt("manualFeeRate")?.toString()?.toLongOrNull()
        val feeRate = maxOf(manual ?: this.feeRate, MIN_FEE_RATE)
        val from = b.optJSONArray("fromAddresses")?.let { f -> (0 until f.length()).map { f.getString(it) }.toSet() }
        fun feeFor(inputs: Int) = feeFor(a, feeRate, inputs, 2)
        val chosen = mutableListOf<Utxo>()
        for (u in a.utxos.filter { it.spentBy == null && it.reservedBy == null && (from == null || it.addr.address in from) }.sortedByDescending { it.value }) {
            if (chosen.sumOf { it.value } >= amount + feeFor(chosen.size)) break
            chosen += u
        }
        var fee = feeFor(chosen.size)
        if (chosen.sumOf { it.value } < amount + fee) fail(400, "insufficient_funds", "Insufficient funds for this amount and fee.")
        if (fee > MAX_FEE_TOTAL) fail(400, "validation-error", "The fee would be too high.")
        val changeValue = chosen.sumOf { it.value } - amount - fee
        val change = if (changeValue > DUST) a.change else null.also { fee += changeValue }

        val btx = spending(a.params, chosen)
        btx.addOutput(Coin.valueOf(amount), toAddress)
        change?.let { btx.addOutput(Coin.valueOf(changeValue), Address.fromString(a.params, it.address)) }

        return Tx(a, to, amount, false, r.user).apply {
            this.fee = fee
            this.feeRate = feeRate
            manualFeeRate = manual
            memo = b.str("memo")
            inputs = chosen
            this.change = change
            unsignedHex = hex(btx.bitcoinSerialize())
            chosen.forEach { it.reservedBy = this }
            askKeys(this, r.user)
            txs[id] = this
            a.updatedAt = now()
        }
    }

    private fun signTx(r: StandInServer.Req, t: Tx): Any {
        val b = r.json
        if (t.txId != null) fail(400, "validation-error", "The transaction is already sent.")
        b.str("psbt")?.let { return signPsbt(t, it) }
        val list = b.optJSONArray("externalSignatures")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        if (list == null) {  // a request that another key sign
            val s = (if (b.str("deviceType") == "casa-recovery") t.sigs.find { it.key?.locationType == "e" }
                     else t.sigs.find { it.signedData == null && it.key?.locationType !in listOf("a", "e") }) ?: fail(404, "not-found", "No other key can sign this.")
            b.str("signingUserId")?.let { s.signingUserId = it }
            s.requested = true
            b.str("deviceType")?.let { s.deviceType = it }
            server.mail(server.users[s.signingUserId] ?: s.user, "A signature is requested", null)
            return sigJson(s)
        }
        val btx = Transaction(t.account.params, unhex(t.unsignedHex!!))
        val s = t.sigs.firstOrNull { signs(it, t, btx, list) } ?: fail(400, "invalid-signature", "The signatures do not match this transaction.")
        s.signedData = list.joinToString(",")
        s.deviceType = b.str("deviceType") ?: s.deviceType
        s.updatedAt = now()
        return obj("transactionId" to t.id)
    }

    /** Whether [list] holds, input by input, the DER signatures (SIGHASH_ALL, segwit) of [s]'s key, which has not signed yet. */
    private fun signs(s: Sig, t: Tx, btx: Transaction, list: List<String>) = s.signedData == null && list.size == t.inputs.size && t.inputs.indices.all { i ->
        val u = t.inputs[i]
        val hash = sighash(btx, i, u, s.key!!)
        try { ECKey.fromPublicOnly(unhex(u.addr.pubs.getValue(s.key))).verify(hash, ECKey.ECDSASignature.decodeFromDER(unhex(list[i]))) } catch (e: Exception) { false }
    }

    /** The transaction as a hardware wallet reads it (BIP174): each input's coin, scripts and key origins, and the change output's. */
    private fun psbtOf(t: Tx): Psbt {
        fun scripts(a: Addr, type: Int) = listOfNotNull(Psbt.Entry(byteArrayOf(type.toByte()), a.redeem),
            a.witnessScript?.let { Psbt.Entry(byteArrayOf((type + 1).toByte()), it.program) }) +
            a.pubs.entries.sortedBy { it.value }.map { (k, pub) -> Psbt.Entry(byteArrayOf((type + 2).toByte()) + unhex(pub), k.origin(if (a.isChange) 1 else 0, a.index)) }
        val p = t.account.params
        val inputs = t.inputs.map { u ->
            val coin = TransactionOutput(p, null, Coin.valueOf(u.value), ScriptBuilder.createP2SHOutputScript(Utils.sha256hash160(u.addr.redeem)).program)
            (listOf(Psbt.Entry(byteArrayOf(Psbt.IN_WITNESS_UTXO.toByte()), coin.bitcoinSerialize())) + scripts(u.addr, Psbt.IN_REDEEM_SCRIPT)).toMutableList()
        }
        val outputs = Transaction(p, unhex(t.unsignedHex!!)).outputs.map { o ->
            t.change?.takeIf { it.address == o.scriptPubKey.getToAddress(p).toString() }?.let { scripts(it, 0) }.orEmpty().toMutableList()
        }
        return Psbt(listOf(Psbt.Entry(byteArrayOf(Psbt.GLOBAL_UNSIGNED_TX.toByte()), unhex(t.unsignedHex!!))), inputs, outputs)
    }

    /** A PSBT signed by a hardware wallet: each key's partial signatures, one an input, checked as other signatures are. */
    private fun signPsbt(t: Tx, psbtHex: String): JSONObject {
        val psbt = try { Psbt.parse(unhex(psbtHex), t.account.params) } catch (e: Exception) { fail(400, "validation-error", "Not a PSBT.") }
        if (!psbt.unsignedTx.contentEquals(unhex(t.unsignedHex!!))) fail(400, "validation-error", "The PSBT is of another transaction.")
        val btx = Transaction(t.account.params, psbt.unsignedTx)
        val made = t.sigs.filter { it.signedData == null }.mapNotNull { s ->
            val ders = t.inputs.mapIndexed { i, u -> psbt.inputs[i].find { it.type == Psbt.IN_PARTIAL_SIG && hex(it.keyData) == u.addr.pubs[s.key!!] }?.value }
            if (ders.all { it == null }) return@mapNotNull null
            // Each value is a DER signature followed by its sighash type, which must be SIGHASH_ALL (1).
            val list = ders.map { d -> d?.takeIf { it.size > 1 && it.last() == 1.toByte() }?.let { hex(it.copyOf(it.size - 1)) } ?: "" }
            if (!signs(s, t, btx, list)) fail(400, "invalid-signature", "The signatures do not match this transaction.")
            s to list
        }.ifEmpty { fail(400, "invalid-signature", "The PSBT carries no signature of this transaction's keys.") }
        made.forEach { (s, list) -> s.signedData = list.joinToString(","); s.updatedAt = now() }
        return obj("transactionId" to t.id)
    }

    private fun broadcast(t: Tx): Tx {
        if (t.txId != null) fail(400, "validation-error", "The transaction is already sent.")
        val signed = t.sigs.filter { it.signedData != null }
        if (signed.size < t.account.walletGroup.group.requiredSignatures) fail(400, "validation-error", "The transaction needs more signatures.")
        val p = t.account.params
        val btx = Transaction(p, unhex(t.unsignedHex!!))
        t.inputs.forEachIndexed { i, u ->
            val ders = u.addr.pubs.entries.sortedBy { it.value }.mapNotNull { e -> signed.find { it.key == e.key }?.let { unhex(it.signedData!!.split(",")[i]) + 1 } }
                .take(t.account.walletGroup.group.requiredSignatures)
            val input = btx.getInput(i.toLong())
            // The witness is assembled here and accepted without running its scripts, unlike a
            // Bitcoin node, which executes them before relaying or mining; the only checks on the
            // signatures are the ones made when they were posted.
            input.witness = u.addr.witnessScript?.let { ws ->
                TransactionWitness(ders.size + 2).apply { setPush(0, ByteArray(0)); ders.forEachIndexed { j, d -> setPush(j + 1, d) }; setPush(ders.size + 1, ws.program) }
            } ?: TransactionWitness(2).apply { setPush(0, ders.single()); setPush(1, unhex(u.addr.pubs.values.single())) }
            input.scriptSig = ScriptBuilder().data(u.addr.redeem).build()
        }
        t.txId = btx.txId.toString()
        // Every broadcast is mined at once into a block of its own, so the height rises by exactly
        // one for each sent transaction; on the Bitcoin network many transactions share a block
        // and confirmation waits for the next one.
        t.blockHeight = ++height
        t.updatedAt = now()
        t.inputs.forEach { it.spentBy = t }
        btx.outputs.forEachIndexed { i, o ->
            val to = addresses[o.scriptPubKey.getToAddress(p).toString()] ?: return@forEachIndexed
            to.usedAt = now()
            if (to == to.account.change) to.account.change = to.account.newAddr(true)
            to.account.utxos += Utxo(t.txId!!, i, o.value.value, to)
            if (to.account != t.account) txs += Tx(to.account, to.address, o.value.value, true, null).apply { txId = t.txId; blockHeight = height }.let { it.id to it }
        }
        return t
    }

    /** The year's sends and receipts in the COINTRACKER CSV layout. */
    private fun exportCsv(r: StandInServer.Req): Res {
        val start = r.query["startDate"] ?: ""
        val end = r.query["endDate"] ?: "9999"
        val rows = txs.values.filter { it.txId != null && it.account.walletGroup.group.user == r.user && it.createdAt.take(10) in start..end }
            .sortedBy { it.createdAt }.map { t ->
                val coin = t.account.walletGroup.coinType  // BTC, TBTC or ETH (in wei)
                val qty = t.total.toBigDecimal().movePointLeft(if (coin in Ethereum.COIN_TYPES) 18 else 8).toPlainString()
                val date = java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").withZone(java.time.ZoneOffset.UTC)
                    .format(java.time.Instant.parse(t.createdAt))
                if (t.isExternal) "$date,$qty,$coin,,,,," else "$date,,,$qty,$coin,${dec(8, t.fee / 1e8)},$coin,"
            }
        return Res(200, (listOf("Date,Received Quantity,Received Currency,Sent Quantity,Sent Currency,Fee Amount,Fee Currency,Tag") + rows)
            .joinToString("\n") + "\n", "text/csv")
    }
}
