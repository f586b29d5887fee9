/*
 * Provides the in-memory setting the redux tests run in: stores, a fake vault server, a price
 * source, builders for model objects, and ReduxApp, which wires a dispatcher and reducers the way
 * the app does. Stores and the fake server are plain maps that tests fill before an action or
 * inspect after it. Dispatcher.instance and several package-level values are globals, so each
 * ReduxApp replaces those of the one before it. ReduxApp and savedStores order their steps around
 * that sharing. run, settle and waitFor are how a test waits for reducers working in the
 * background.
 */
package casa.keys.vault.redux

import casa.keys.vault.BitcoinPriceApiClient
import casa.keys.vault.DataStore
import casa.keys.vault.HttpResponse
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.VaultApiClient
import casa.keys.vault.crypto.BitcoinJKeys
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletBalanceSummary
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.SafeStorePropChangeAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.redux.impl.reducer.AppLoadReducer
import casa.keys.vault.redux.impl.reducer.AppStatusReducer
import casa.keys.vault.redux.impl.reducer.BalanceChangeReducer
import casa.keys.vault.redux.impl.reducer.ForceIngestReducer
import casa.keys.vault.redux.impl.reducer.InternetConnectionStateReducer
import casa.keys.vault.redux.impl.reducer.KeysetDataLoadReducer
import casa.keys.vault.redux.impl.reducer.LoginReducer
import casa.keys.vault.redux.impl.reducer.SafeStoreChangeReducer
import casa.keys.vault.redux.impl.reducer.TransactionsReducer
import casa.keys.vault.redux.impl.reducer.WalletAccountUpdateReducer
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.util.appState
import java.lang.reflect.Proxy
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import org.joda.time.DateTime
import org.junit.Assert.fail

/** An implementation of [T] whose every member throws, for the calls a fake leaves out. */
inline fun <reified T> unsupported(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
    throw UnsupportedOperationException(m.name)
} as T

/**
 * Holds values by key, and each getter casts with as?, so a key saved as another type reads as
 * null; keyset returns a new list of the keys.
 */
class MemoryDataStore : DataStore {
    val map = ConcurrentHashMap<String, Any>()
    override fun getString(key: String) = map[key] as? String
    override fun getNum(key: String) = map[key] as? BigDecimal
    override fun getBoolean(key: String) = map[key] as? Boolean
    override fun save(key: String, str: String) { map[key] = str }
    override fun save(key: String, num: BigDecimal) { map[key] = num }
    override fun save(key: String, bool: Boolean) { map[key] = bool }
    override fun remove(key: String) { map.remove(key) }
    override fun keyset() = map.keys.toList()
}

/** Announces each saved value to the dispatcher, as the app's AndroidSafeStore does. */
class MemorySafeStore : SafeStore {
    /**
     * save writes the map before dispatching, so a reducer handling the change already reads the
     * new value; with no dispatcher nothing is announced, and remove never announces.
     */
    val map = ConcurrentHashMap<String, String>()
    override fun save(propName: String, value: String) {
        map[propName] = value
        Dispatcher.instance?.dispatch(SafeStorePropChangeAction(listOf(propName to value)))
    }
    override fun get(propName: String) = map[propName]
    override fun remove(propName: String) { map.remove(propName) }
    override fun keyset() = map.keys.toList()
}

/**
 * Forwards the key-value reads and writes to the given store; every other Repository member comes
 * from unsupported and throws.
 */
class FakeRepository(private val store: DataStore = MemoryDataStore()) : Repository by unsupported() {
    override fun remove(key: String) = store.remove(key)
    override fun save(key: String, str: String) = store.save(key, str)
    override fun save(key: String, bool: Boolean) = store.save(key, bool)
    override fun save(key: String, num: BigDecimal) = store.save(key, num)
    override fun getString(key: String) = store.getString(key)
    override fun getNum(key: String) = store.getNum(key)
    override fun getBoolean(key: String) = store.getBoolean(key)
}

fun ok(body: String = "{}"): HttpResponse = DataHttpResponse(body, 200)

/** A token the app reads as the signed-in user's, expiring in an hour (the app decodes plain Base64). */
fun jwt(userId: String, expires: DateTime = DateTime.now().plusHours(1)): String {
    val enc = Base64.getEncoder()
    // exp is in whole seconds, so an expiry 3_600_000 ms after the epoch gives 3600.
    val payload = """{"exp":${expires.millis / 1000},"id":"$userId"}"""
    // Header and payload are standard padded Base64, and the third part is a fixed text rather
    // than a computed signature.
    return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + ".sig"
}

/**
 * A vault API server in memory: it answers from the user, groups, accounts, transactions and
 * balances it holds, and fails every call the tests do not use.
 */
open class FakeVaultApi(var user: User, val password: String) : VaultApiClient by unsupported() {
    var deviceGroups = listOf<DeviceGroup>()
    var walletGroups = listOf<WalletGroup>()
    var cosigningWalletGroups = listOf<WalletGroup>()
    val walletAccounts = ConcurrentHashMap<String, WalletAccount>()
    val transactions = ConcurrentHashMap<String, List<CasaTx.Transaction>>()
    val balances = ConcurrentHashMap<String, WalletBalance>()
    /**
     * Records every force-ingest call in order, repeats included.
     */
    val forceIngested = mutableListOf<String>()
    private val ingestedCounts = ConcurrentHashMap<String, Int>()
    /**
     * LoginTest raises this to 9.0.0 to get the upgrade-required answer; the default 1.0.0 lets
     * log-in through.
     */
    var minimumAppVersion = "1.0.0"

    /**
     * Only the exact email and password pair succeeds, issuing one token that expires in an hour
     * and one in 30 days; anything else gives empty tokens and a 401 with a message body.
     */
    override suspend fun fetchCredentials(email: String, password: String, signedData: String?, otpCode: String?, hcaptchaToken: String?): Pair<AuthTokens, HttpResponse> =
        if (email == user.email && password == this.password) AuthTokens(jwt(user.id), jwt(user.id, DateTime.now().plusDays(30))) to ok()
        else AuthTokens() to DataHttpResponse("""{"message":"invalid credentials"}""", 401)

    override suspend fun getUser() = user to 200
    override suspend fun getApplicationStatus() = ApplicationStatus(false, minimumAppVersion, feeEstimates = feeEstimates) to 200
    override suspend fun getUserCommerceInfo() = UserCommerceInfo() to ok()
    override suspend fun getPurchaseTxHistory() = emptyList<BuyBitcoinTx>() to 200
    override suspend fun getRepeatBuyOrders() = emptyList<RepeatBuyOrder>() to ok()
    override suspend fun getRecoveryHealthChecks() = emptyList<RecoveryHealthCheck>() to ok()
    override suspend fun getRecoveryDataResets() = emptyList<RecoveryDataReset>() to ok()
    override suspend fun getWalletGroups() = walletGroups to 200
    override suspend fun getCosigningWalletGroups() = cosigningWalletGroups to 200
    override suspend fun getDeviceGroups() = deviceGroups to 200
    /**
     * first throws when the id is unknown, as do the getValue and first lookups below.
     */
    override suspend fun getDeviceGroupDevices(deviceGroupId: String) = deviceGroups.first { it.id == deviceGroupId }.devices to ok()
    /** How often an account was fetched: the refresh that follows a full load ends with it. */
    @Volatile var accountFetches = 0
    override suspend fun getWalletAccount(walletAccountId: String) = walletAccounts.getValue(walletAccountId).also { accountFetches++ } to 200
    /**
     * The coin count equals the number of transactions held for the account, zero for an unknown
     * one.
     */
    override suspend fun getWalletAccountCoins(walletAccountId: String) = CoinsResponse(transactions[walletAccountId]?.size ?: 0) to ok()
    override suspend fun getWalletAccountTransactions(walletAccountId: String) = (transactions[walletAccountId] ?: emptyList()) to ok()
    override suspend fun getTransaction(txId: String) = transactions.values.flatten().first { it.id == txId } to ok()
    override suspend fun getFeeRateEstimate(walletAccountId: String) = FeeRate(BigInteger.valueOf(3000)) to ok()

    /** 201 when the account has transactions not ingested before, as the server answers. */
    override suspend fun postForceIngestWalletAccount(walletAccountId: String, currentAddressOnly: Boolean): HttpResponse {
        forceIngested += walletAccountId
        val count = transactions[walletAccountId]?.size ?: 0
        // put returns the count stored at the previous call, or null the first time, so an account
        // with one transaction gets 201 first and 200 after, until more transactions are added.
        val foundNew = count > (ingestedCounts.put(walletAccountId, count) ?: 0)
        return DataHttpResponse("", if (foundNew) 201 else 200)
    }

    override suspend fun getWalletGroupBalanceSummary(walletGroupId: String): Pair<WalletBalanceSummary, HttpResponse> {
        val accounts = walletGroups.first { it.id == walletGroupId }.walletAccounts.map { it.id }
        // Accounts without a stored balance count as zero, and the total sums the final balances,
        // so a group whose only account holds 150_000 reports 150_000.
        val byAccount = accounts.associateWith { balances[it] ?: balance(0) }
        val total = byAccount.values.fold(BigInteger.ZERO) { sum, b -> sum + b.final_balance }
        return WalletBalanceSummary(balance(total.toLong()), byAccount, emptyMap()) to ok()
    }

    companion object {
        /**
         * The same estimate fills both fields of FeeEstimates.
         */
        private val estimate = ApplicationStatus.FeeEstimates.FeeEstimate(
            BigInteger.ONE, BigInteger.TWO, BigInteger.TEN, BigInteger.ONE, BigInteger.valueOf(100_000))
        val feeEstimates = ApplicationStatus.FeeEstimates(estimate, estimate)
    }
}

class FakePriceApi(private val usdPerBtc: Double) : BitcoinPriceApiClient {
    /**
     * Only USD to bitcoin is priced, at the rate given; ReduxApp passes 40_000.
     */
    override suspend fun getCurrentPrice(): Map<FiatCurrency, Map<Coin, Double>> = mapOf(FiatCurrency.USD to mapOf(Bitcoin to usdPerBtc))
}

/**
 * The first field is zero and the other two both hold sats.
 */
fun balance(sats: Long) = WalletBalance(BigInteger.ZERO, BigInteger.valueOf(sats), BigInteger.valueOf(sats))

fun user(id: String = "u1", role: String = "gold") = User(
    id = id, email = "$id@example.com", name = "Ann Example", role = role, disabled = false, provider = "local",
    createdAt = "2021-03-04T10:00:00Z", updatedAt = "2021-03-04T10:00:00Z")

fun walletAccount(id: String, walletGroupId: String, label: String = "Savings") = WalletAccount(
    active = true, _coinType = Bitcoin.shortCode, createdAt = DateTime(2021, 3, 4, 10, 0), id = id, keyPathAccount = 0,
    keyPathPurpose = 49, label = label, requiredSignatures = 2, updatedAt = "2021-03-04T10:00:00Z", walletGroupId = walletGroupId)

fun walletGroup(id: String, deviceGroupId: String, userId: String, vararg accounts: WalletAccount) = WalletGroup(
    _coinType = Bitcoin.shortCode, createdAt = "2021-03-04T10:00:00Z", deviceGroupId = deviceGroupId, id = id,
    updatedAt = "2021-03-04T10:00:00Z", userId = userId, walletAccounts = accounts.toList())

/**
 * Every group expects locations a, b and c; since devices is a vararg after a defaulted parameter,
 * a caller passing devices must first give requiredSignatures by position, as LoginTest does.
 */
fun deviceGroup(id: String, label: String, userId: String, requiredSignatures: Int = 2, vararg devices: DeviceGroup.Device) = DeviceGroup(
    id = id, label = label, requiredSignatures = requiredSignatures, expectedLocationTypes = listOf("a", "b", "c"),
    createdAt = "2021-03-04T10:00:00Z", updatedAt = "2021-03-04T10:00:00Z", userId = userId, devices = devices.toList())

/**
 * total is a string such as "150000"; fee, fee rate, address and dates are the same for every
 * transaction built here.
 */
fun transaction(id: String, walletAccountId: String, total: String, txId: String? = null) = CasaTx.Transaction(
    id = id, toAddress = "3Ai1JZ8pdJb2ksieUV8FsxSNVJCpoPi8W6", total = total, fee = BigInteger.valueOf(500),
    txId = txId, feeRate = BigInteger.valueOf(2000), isExternal = true, createdAt = DateTime(2021, 3, 5, 10, 0),
    updatedAt = DateTime(2021, 3, 5, 10, 0), walletAccountId = walletAccountId)

/**
 * The stores as the last run left them: [token] in the safe store, [state] saved. Saved by a store without a dispatcher:
 * an earlier app's background work, which goes to the newest dispatcher, can't save over it.
 */
fun savedStores(token: String, state: CasaReduxState): Pair<MemoryDataStore, MemorySafeStore> {
    val dataStore = MemoryDataStore()
    // The token goes into the map directly instead of through save, so no change is dispatched to
    // a dispatcher an earlier app left behind.
    val safeStore = MemorySafeStore().apply { map["auth_token"] = token }
    // The flag is raised only for persist and cleared after, so an app later built on these stores
    // starts with it false, and a wait on it tracks that app's own load.
    hasLoadedCachedState = true
    runBlocking { CasaReduxStore(dataStore, safeStore).persist(state) }
    hasLoadedCachedState = false
    return dataStore to safeStore
}

/**
 * Builds the store and the dispatcher and adds the reducers the way
 * ProductionDependencySupplier.applyReducers does, limited to the ones these jobs use.
 */
class ReduxApp(
    val api: FakeVaultApi,
    val dataStore: MemoryDataStore = MemoryDataStore(),
    val safeStore: MemorySafeStore = MemorySafeStore(),
    val repository: FakeRepository = FakeRepository()
) {
    val reduxStore = CasaReduxStore(dataStore, safeStore)
    val dispatcher: Dispatcher

    init {
        // Background work of an earlier app dispatches to the newest dispatcher: let it finish first.
        Dispatcher.instance?.let(::settle)
        // setMain makes Dispatchers.Main run on the companion's single shared thread, so
        // main-dispatcher coroutines work outside Android.
        Dispatchers.setMain(mainThread)
        dispatcher = Dispatcher(reduxStore)
        // These package-level values are global, so each new ReduxApp replaces the previous app's
        // safe store, repository, keys and parser.
        casa.keys.vault.redux.impl.safeStore = safeStore
        casa.keys.vault.redux.impl.repository = repository
        casa.keys.vault.redux.impl.keys = BitcoinJKeys()
        casa.keys.vault.redux.impl.deviceOnlyDataStore = MemoryDataStore()
        casa.keys.vault.redux.impl.parser = JsonParser
        dispatcher += AppLoadReducer(reduxStore)
        // The unsupported proxy here and the one given to LoginReducer throw on any call, so these
        // tests only pass while the reducers avoid those clients.
        dispatcher += KeysetDataLoadReducer(api, unsupported<SendWyreApiClient>(), safeStore, FakePriceApi(40_000.0), repository)
        dispatcher += SafeStoreChangeReducer()
        dispatcher += InternetConnectionStateReducer()
        dispatcher += BalanceChangeReducer()
        dispatcher += ForceIngestReducer(api)
        dispatcher += LoginReducer(api, repository, safeStore, unsupported(), reduxStore, "4.0.1")
        dispatcher += TransactionsReducer(api, repository)
        dispatcher += WalletAccountUpdateReducer(repository, api)
        dispatcher += AppStatusReducer(api)
    }

    val state: CasaReduxState? get() = dispatcher.appState

    /** Dispatches [action] and waits until a reducer has finished it. */
    fun <A : Action> run(action: A): A {
        // The same action object is returned, so the caller can read what the reducer set on it,
        // such as a log-in's next screen; waitFor fails the test after 10 s if isDone never turns
        // true.
        dispatcher.dispatch(action)
        waitFor("$action to finish") { action.isDone }
        return action
    }

    /** Waits until the dispatcher has handled no new action for a while. */
    fun settle() = settle(dispatcher)

    companion object {
        private fun settle(dispatcher: Dispatcher) {
            // Starting from -1 forces at least one 300 ms sleep, and the loop ends once
            // produceCounter has not moved across a sleep: readings 5, 7, 7 return after two
            // sleeps.
            var handled = -1
            while (dispatcher.produceCounter != handled) {
                handled = dispatcher.produceCounter
                Thread.sleep(300)
            }
        }

        private val mainThread = java.util.concurrent.Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }
}

fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is checked before the deadline on each 20 ms poll, so one that holds on the
    // last poll still passes; fail throws an AssertionError naming what was awaited.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
