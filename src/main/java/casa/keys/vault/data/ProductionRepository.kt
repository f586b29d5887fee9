/*
 * Implements the app's Repository against a REST backend. Most request methods build a URL from
 * baseUrl, sometimes add a body map, and hand both to the shared HttpClient together with the
 * caller's success and failure callbacks. Reads either call doAuthGet directly or go through
 * doAuthGetCache, which moves to the IO dispatcher and passes a TTL and a write-only flag to
 * cacheLookup. Most state-changing calls wrap their callback with cacheInvalidatingOnSuccess, so
 * the Cache is invalidated before the caller hears of success. Login, server status and the price
 * feed use the unauthenticated doCall, and the offline_mode flag kept in the DataStore switches
 * off both hasNetworkConnection and the ingest request.
 */
package casa.keys.vault.data

import android.content.Context
import android.net.ConnectivityManager
import casa.keys.vault.AppController
import casa.keys.vault.AppState
import casa.keys.vault.Cache
import casa.keys.vault.DataStore
import casa.keys.vault.Machine
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.Key
import casa.keys.vault.model.Prices
import casa.keys.vault.model.RecoveryRequest
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.slf4j.LoggerFactory

/**
 * Keeps one HttpClient, one coroutine scope and one ConnectivityManager for its whole lifetime.
 * Every request method returns Unit, so results reach callers only through the callbacks they pass
 * in. casaCertPairs and refreshTokenMutex are plain constructor parameters: they are handed to the
 * HttpClient and are not kept as properties of the repository.
 */
class ProductionRepository(
    val context: Context,
    internal val baseUrl: String,
    val parser: Parser,
    val appController: AppController,
    val dataStore: DataStore,
    val safeStore: SafeStore,
    val cache: Cache,
    val machine: Machine,
    val userAgentVersion: String,
    val gitHash: String,
    casaCertPairs: List<Pair<String, String>>,
    refreshTokenMutex: Mutex,
    private val debugOutputDir: File? = null
) : Repository {

    /**
     * Kotlin runs initializers in declaration order, so this log line runs before httpClient and
     * cm below are built.
     */
    init {
        logger.info("baseUrl:$baseUrl")
    }

    /**
     * Public, mutable and null at start; no line in this class assigns it.
     */
    var appState: AppState? = null

    /**
     * With a supervisor job, a child request coroutine that fails does not cancel this job or the
     * other running requests.
     */
    val supervisorJob: CompletableJob by lazy { SupervisorJob() }
    /**
     * Rooted on Main, so methods that launch work here pass Dispatchers.IO explicitly. getPrices
     * returns to Main with a nested launch(Dispatchers.Main) before calling back.
     */
    val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }

    /**
     * Built during construction from the parser, the secure store, this repository, the app
     * controller and a refresh URL formed from baseUrl. Reading coroutineScope here forces both
     * lazy properties above to initialize at that moment, not on first use.
     */
    internal val httpClient: HttpClient =
        HttpClient(
            this.parser,
            this.safeStore,
            this,
            debugOutputDir,
            this.appController,
            machine,
            userAgentVersion,
            gitHash,
            "$baseUrl/auth/local/refresh",
            coroutineScope,
            casaCertPairs,
            refreshTokenMutex
        )

    /**
     * Looked up once when the object is created. hasNetworkConnection reads it on each access
     * through getCm.
     */
    private val cm = context.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    /**
     * Accessor for the cached ConnectivityManager; hasNetworkConnection goes through this method
     * rather than the field.
     */
    fun getCm(): ConnectivityManager {
        return cm
    }

    /**
     * Login uses the plain doCall rather than a doAuth* call, since no tokens exist yet. On
     * success the AuthTokens go through FetchCredentialsOuterOnSuccess bound to this repository
     * before reaching onSuccess.
     */
    override fun fetchCredentials(
        email: String,
        password: String,
        signedData: String?,
        otpCode: String?,
        onSuccess: (AuthTokens)-> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        // Captured outside the coroutine and passed to doCall as respClazz, so the reply is parsed
        // as AuthTokens.
        val respClazz = AuthTokens::class
        this.coroutineScope.launch(Dispatchers.IO) {
            logger.debug("sending auth info")
            val url = "$baseUrl/auth/local"
            // Email and password are always sent. The otp and deviceSignature keys are added only
            // when their arguments are non-null, so a missing value leaves the key out instead of
            // sending null. Example: otpCode "123456" with signedData null yields the keys email,
            // password and otp.
            val requestBody = mutableMapOf<String, Any>("email" to email, "password" to password)
            otpCode?.let { requestBody["otp"] = it }
            signedData?.let { requestBody["deviceSignature"] = it }
            // The map is serialized with the shared parser and sent as a JSON text body. The plain
            // doCall used below needs an explicit body, unlike the doAuth helpers, which take the
            // map itself.
            val body = TextContent(parser.serialize(requestBody), ContentType.Application.Json)
            val onSuccessFun = FetchCredentialsOuterOnSuccess(this@ProductionRepository, onSuccess)
            this@ProductionRepository.httpClient.doCall(
                method = HttpMethod.Post,
                url = url,
                body = body,
                onSuccessFun = onSuccessFun,
                onFailure = onFailure,
                respClazz = respClazz
            )
        }
    }

    /**
     * Requests user information from the server
     *
     */
    override fun getUser(
        onSuccess: (user: User) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        // includeBilling=true is part of the query. This read goes straight through doAuthGet, not
        // through the doAuthGetCache helper.
        val url = "$baseUrl/api/users/me?includeBilling=true"
        this.httpClient.doAuthGet<User, User>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postRegister(
        name: String?,
        email: String, password: String,
        onSuccess: (resp: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        // Registration runs on the IO dispatcher, and the body building and call are left to
        // postRegisterCall.
        this.coroutineScope.launch(Dispatchers.IO) {
            // The adapter forwards the result with a non-null assertion, so a null result throws
            // NullPointerException on the success path instead of reaching onSuccess.
            // postRegisterCall takes email and password before name, which is the reverse of this
            // method's own parameter order.
            postRegisterCall(
                email,
                password,
                name,
                { onSuccess(it!!) },
                onFailure
            )
        }
    }

    override fun getDeviceGroups(
        onSuccess: (deviceGroups: List<DeviceGroup>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ){
        logger.debug("getting device groups ")
        val url = "$baseUrl/api/deviceGroups"
        // Passes cacheTTL = null with writeCacheOnly = true. getWalletAccount, getDeviceSignatures
        // and getWalletGroupsNoCache use the same pair, while getWalletGroups uses a 15-minute TTL
        // with reads allowed.
        doAuthGetCache<DeviceGroup, List<DeviceGroup>>(
            url, onSuccess, onFailure, cacheTTL = null, writeCacheOnly = true
        )
    }

    override fun getDevices(
        deviceGroupId: String,
        onSuccess: (devices: List<DeviceGroup.Device>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting devices of group: $deviceGroupId")
        // The same collection URL that the three device POST methods below write to. This read
        // does not use the cache helper.
        val url = "$baseUrl/api/deviceGroups/$deviceGroupId/devices"
        this.httpClient.doAuthGet<DeviceGroup.Device, List<DeviceGroup.Device>>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postDeviceXPub(
        deviceGroupId: String,
        xpub: String,
        onSuccess: (device: DeviceGroup.Device) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting xpub for deviceGroupId: $deviceGroupId")
        val url = "$baseUrl/api/deviceGroups/$deviceGroupId/devices"
        // Every field is fixed except xpub: the label is "Mobile Device", the type is android, the
        // location is "a", and the device is self-destructed and not archived. postMobileDevice
        // builds a similar device without the label but with a secretKey.
        val payload = DeviceGroup.Device(
            label = "Mobile Device",
            deviceType = "android",
            locationType = "a",
            xpub = xpub,
            selfDestructed = true,
            archived = false
        )
        // DeviceXPubSuccessHandler receives both callbacks here. Its result is wrapped again, so
        // the cache is invalidated before it runs.
        val onSuccessFun = DeviceXPubSuccessHandler(onSuccess, onFailure)
        // Both type arguments are Device: the payload object is sent as the body and the reply is
        // parsed back into a Device.
        this.httpClient.doAuthPost<DeviceGroup.Device, DeviceGroup.Device>(
            url = url,
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccessFun),
            onFailure = onFailure
        )
    }

    override fun postSendLinkEmail(
        deviceGroupId: String,
        locationType: String,
        deviceType: String,
        onSuccess: (device: DeviceGroup.Device) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("sending link email for: $deviceGroupId , locationType: $locationType")
        val url = "$baseUrl/api/deviceGroups/$deviceGroupId/devices"
        // Unlike the other two device POSTs, this body carries no xpub and no secretKey, and
        // deviceType and locationType come from the caller rather than being fixed.
        val payload = DeviceGroup.Device(
            deviceType = deviceType,
            locationType = locationType,
            selfDestructed = true,
            archived = false
        )

        this.httpClient.doAuthPost<DeviceGroup.Device, DeviceGroup.Device>(
            url = url,
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun postMobileDevice(
        deviceGroupId: String,
        xpub: String,
        secretKey: String,
        onSuccess: (device: DeviceGroup.Device) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("adding device for mobile device group: $deviceGroupId")
        val url = "$baseUrl/api/deviceGroups/$deviceGroupId/devices"
        // Same fixed type and location as postDeviceXPub, but with no label and with the caller's
        // secretKey included in the body.
        val device = DeviceGroup.Device(
            deviceType = "android",
            locationType = "a",
            xpub = xpub,
            selfDestructed = true,
            archived = false,
            secretKey = secretKey
        )
        this.httpClient.doAuthPost<DeviceGroup.Device, DeviceGroup.Device>(
            url = url,
            body = device,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun getDevice(
        deviceId: String,
        includeSecretKey: Boolean,
        onSuccess: (device: DeviceGroup.Device) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting device: $deviceId")
        // The Boolean is written into the query as Kotlin prints it, so the URL ends in
        // includeSecretKey=true or includeSecretKey=false.
        val url = "$baseUrl/api/devices/${deviceId}?includeSecretKey=${includeSecretKey}"
        this.httpClient.doAuthGet<DeviceGroup.Device, DeviceGroup.Device>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun getWalletGroups(
        onSuccess: (walletGroups: List<WalletGroup>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting wallet groups")
        val url = "$baseUrl/api/walletGroups"
        // Allows cached reads with Cache.MINUTES_15. getWalletGroupsNoCache saves fresh results
        // under this same URL string with the same TTL, so a refresh there can serve later calls
        // here.
        doAuthGetCache<WalletGroup, List<WalletGroup>>(url, onSuccess, onFailure, Cache.MINUTES_15)
    }

    override fun getWalletGroupsNoCache(
        onSuccess: (walletGroups: List<WalletGroup>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting wallet groups without cache")
        val url = "$baseUrl/api/walletGroups"

        // Saves the fresh list under the exact URL string that getWalletGroups uses, with a
        // 15-minute TTL, before passing it to the caller. The lookup call below passes cacheTTL =
        // null, so this TTL is set only here.
        val onSuccessFun: (walletGroups: List<WalletGroup>) -> Unit = {retObj ->
            logger.debug("caching wallet groups")
            this.cache.save(url, retObj, cacheTTL = Cache.MINUTES_15)
            onSuccess(retObj)
        }

        doAuthGetCache<WalletGroup, List<WalletGroup>>(
            url, onSuccessFun, onFailure, cacheTTL = null, writeCacheOnly = true
        )
    }

    override fun getCoSigningWalletGroups(
        onSuccess: (walletGroups: List<WalletGroup>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting cosigning wallet groups")
        val url = "$baseUrl/api/walletGroups/cosigning"
        // A one-minute TTL, shorter than the 15 minutes used for the plain wallet group list at
        // the same URL prefix.
        doAuthGetCache<WalletGroup, List<WalletGroup>>(url, onSuccess, onFailure, cacheTTL =  Cache.MINUTES_1)
    }

    override fun getWalletGroup(
        walletGroupId: String,
        onSuccess: (walletGroup: WalletGroup) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting wallet group: $walletGroupId")
        val url = "$baseUrl/api/walletGroups/$walletGroupId"
        // Fetches a single group by id through doAuthGet directly; it is not cached here.
        this.httpClient.doAuthGet<WalletGroup, WalletGroup>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun getWalletAccount(
        walletAccountId: String,
        onSuccess: (walletAccount: WalletAccount) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("get wallet account for $walletAccountId")
        // checkForNewAddress=1 is part of the URL string handed to cacheLookup, so it forms part
        // of whatever key that lookup uses.
        val url = "$baseUrl/api/walletAccounts/$walletAccountId?checkForNewAddress=1"
        doAuthGetCache<WalletAccount, WalletAccount>(
            url, onSuccess, onFailure, cacheTTL = null, writeCacheOnly = true
        )
    }

    override fun getTransactions(
        walletAccountId: String,
        onSuccess: (txs: List<CasaTx.Transaction>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("get transaction for wallet account: $walletAccountId")
        // ingestTransactions=1 is appended to the query. The list is read through doAuthGet
        // without the cache helper.
        val url = "$baseUrl/api/walletAccounts/$walletAccountId/transactions" +
            "?ingestTransactions=1"
        this.httpClient.doAuthGet<CasaTx.Transaction, List<CasaTx.Transaction>>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postCreateTransaction(
        walletAccountId: String,
        amount: BigInteger,
        toAddress: String,
        fromAddresses: Set<String>?,
        manualFeeRate: BigInteger?,
        memo: String?,
        onSuccess: (tx: CasaTx.Transaction) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("creating transaction: $amount->$toAddress from $walletAccountId")
        // total and toAddress are always present in the body. The remaining keys are added only
        // when their values are given.
        val requestBody = mutableMapOf<String, Any>(
            "total" to amount,
            "toAddress" to toAddress
        )
        // An empty set is treated like null: fromAddresses is sent only when it holds at least one
        // address.
        fromAddresses?.let {
            if (it.isNotEmpty()) {
                requestBody["fromAddresses"] = it
            }
        }
        // memo and manualFeeRate are left out, not sent as null, when absent. Example: amount
        // 50000 with no fromAddresses, memo "rent" and no fee rate yields the keys total,
        // toAddress and memo.
        memo?.let { requestBody["memo"] = it }
        manualFeeRate?.let { requestBody["manualFeeRate"] = it }
        val url = "$baseUrl/api/walletAccounts/$walletAccountId/transactions"
        this.httpClient.doAuthPost<CasaTx.Transaction, CasaTx.Transaction>(
            url = url,
            body = requestBody,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun postSignatures(
        txId: String,
        sigs: List<String>,
        keyId: String,
        onSuccess: (signatureAck: SignatureAck) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting signatures: $txId->$sigs")
        // deviceType is fixed to android, and the signatures are sent as a list in the order
        // given.
        val payload = mapOf(
            "externalSignatures" to sigs,
            "deviceType" to "android"
        )
        val url = "$baseUrl/api/transactions/$txId/signatures"
        this.httpClient.doAuthPost<SignatureAck, SignatureAck>(
            url = url,
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun getTxToSign(
        txId: String,
        onSuccess: (casaTx: CasaTx) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting the transaction data to sign for: $txId")
        val url = "$baseUrl/api/transactions/$txId/toSign"
        httpClient.doAuthGet<CasaTx, CasaTx>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun getTransaction(
        txId: String,
        onSuccess: (casaTx: CasaTx.Transaction) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting tx data for: $txId")
        val url = "$baseUrl/api/transactions/$txId"
        httpClient.doAuthGet<CasaTx.Transaction, CasaTx.Transaction>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postSigRequest(
        txId: String,
        signingUserId: String?,
        onSuccess: (sig: CasaTx.Transaction.Signature) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting request for hw sig for: $txId")
        // With no signingUserId, an empty object is posted. postSignatures and
        // postCasaRecoveryRequest post to the same transaction signatures endpoint, and only the
        // body shape tells these requests apart.
        val payload = signingUserId?.let { signingUser ->
            mapOf("signingUserId" to signingUser)
        } ?: mapOf()
        val url = "$baseUrl/api/transactions/$txId/signatures"
        this.httpClient.doAuthPost<CasaTx.Transaction.Signature, CasaTx.Transaction.Signature>(
            url = url,
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )

    }

    override fun postCasaRecoveryRequest(
        txId: String,
        onSuccess: (sig: CasaTx.Transaction.Signature) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting request for hw sig for: $txId")
        // The body holds only deviceType set to casa-recovery. Like the other signature posts,
        // success invalidates the cache first.
        val payload = mapOf("deviceType" to "casa-recovery")
        val url = "$baseUrl/api/transactions/$txId/signatures"
        this.httpClient.doAuthPost<CasaTx.Transaction.Signature, CasaTx.Transaction.Signature>(
            url = url,
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )

    }

    override fun getSignature(
        sigId: String,
        onSuccess: (sig: CasaTx.Transaction.Signature) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting signature status: $sigId")
        // Reads the signature by id through doAuthGet without caching. Callers check its status by
        // calling this again.
        val url = "$baseUrl/api/signatures/$sigId"
        httpClient.doAuthGet<CasaTx.Transaction.Signature, CasaTx.Transaction.Signature>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postSendTx(
        txId: String,
        onSuccess: (tx: CasaTx.Transaction) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("sending tx: $txId")
        val url = "$baseUrl/api/transactions/$txId/send"
        // Posts an empty map as the body. On success the cache is invalidated before the caller
        // receives the sent transaction.
        httpClient.doAuthPost<CasaTx.Transaction, CasaTx.Transaction>(
            url = url,
            body = mapOf<String, Any?>(),
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun getPrices(
        onSuccess: (prices: Prices) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting prices")
        val url = "https://min-api.cryptocompare.com/data/pricemulti?fsyms=BTC,ETH&tsyms=USD"

        // The cache lookup and any request run on IO, not on the Main dispatcher the scope is
        // rooted on.
        this.coroutineScope.launch(Dispatchers.IO) {
            // The third argument is true exactly when hasNetworkConnection is false, which
            // includes offline mode; getCachedUrlObject always passes true. The nullable cast
            // makes a miss come back as null.
            val cachedPrices = this@ProductionRepository.cache.get(
                url,
                Prices::class,
                !this@ProductionRepository.hasNetworkConnection
            ) as Prices?
            if (cachedPrices != null) {
                try {
                    logger.debug("cache hit: $url")
                    // A child coroutine on Main, so onSuccess runs on the main thread while the
                    // lookup stays on IO.
                    launch(Dispatchers.Main) {
                        onSuccess(cachedPrices)
                    }
                } catch (e: Exception) {
                    // Catches only what logger.debug or launch throw synchronously; an exception
                    // raised by onSuccess inside the child coroutine does not reach this block.
                    // The fallback is an authenticated GET to the same external URL, unlike the
                    // miss path, which uses doCall.
                    logger.error(e.message, e)
                    this@ProductionRepository.httpClient.doAuthGet<Prices, Prices>(
                        url = url,
                        onSuccess = onSuccess,
                        onFailure = onFailure
                    )
                }
            } else {
                logger.debug("cache miss: $url")
                // On a miss, CachingOnSuccess stores the response under url before passing it on.
                // The request goes through doCall, so no auth is attached.
                val onSuccessCache = CachingOnSuccess(
                    this@ProductionRepository,
                    url,
                    onSuccess
                )
                this@ProductionRepository.httpClient.doCall(
                    method = HttpMethod.Get,
                    url = url,
                    body = null,
                    onSuccessFun = onSuccessCache,
                    onFailure = onFailure,
                    respClazz = Prices::class
                )
            }
        }
    }

    override fun getWalletAccountBalance(
        walletAccountId: String,
        onSuccess: (balance: WalletBalance) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.info("getting wallet account balance: $walletAccountId")
        val url = "$baseUrl/api/walletAccounts/$walletAccountId/balance"
        // One-minute TTL, the same as the cosigning wallet groups.
        doAuthGetCache<WalletBalance, WalletBalance>(url, onSuccess, onFailure, Cache.MINUTES_1)
    }

    override fun putDeviceCompromised(
        device: DeviceGroup.Device,
        onSuccess: (device: DeviceGroup.Device) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.sanitizedDebug("marking device as compromised: $device")
        // A data-class copy with selfDestructed set to false and both timestamps cleared, so the
        // PUT body carries them as null. Every other field, including id, is copied from the given
        // device, and that id also forms the URL.
        val updatedDevice = device.copy(selfDestructed = false, createdAt = null, updatedAt = null)
        // DeviceCompromisedSuccess receives both callbacks. Its own success function is then
        // wrapped, so the cache invalidation precedes it.
        val onSuccessFun = DeviceCompromisedSuccess(onSuccess, onFailure)
        this.httpClient.doAuthPut<DeviceGroup.Device, DeviceGroup.Device>(
            url = "$baseUrl/api/devices/${device.id}",
            body = updatedDevice,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccessFun),
            onFailure = onFailure
        )
    }

    override fun getDeviceSignatures(
        deviceId: String,
        onSuccess: (signatures: List<CasaTx.Transaction.Signature>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting sigs for device: $deviceId")
        val url = "$baseUrl/api/devices/$deviceId/signatures"
        // Passes a write-only flag with no TTL, like the device group list.
        doAuthGetCache<CasaTx.Transaction.Signature, List<CasaTx.Transaction.Signature>>(
            url, onSuccess, onFailure, cacheTTL = null, writeCacheOnly = true
        )
    }

    override fun getServerStatus(
        onSuccess: (status: ApplicationStatus) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting server status")
        // Unauthenticated, like login: doCall runs on IO, and the ApplicationStatus goes straight
        // to onSuccess with no cache wrapper.
        this.coroutineScope.launch(Dispatchers.IO) {

            this@ProductionRepository.httpClient.doCall(
                method = HttpMethod.Get,
                url = "$baseUrl/api/application/status",
                body = null,
                onSuccessFun = onSuccess,
                onFailure = onFailure,
                respClazz = ApplicationStatus::class
            )
        }
    }

    override fun getCurrentDeviceKeys(
        deviceGroupId: String,
        locationType: String,
        onSuccess: (keys: List<Key>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting keys for device group: $deviceGroupId, locationType: $locationType")
        // locationType is placed in the query, so each location type has its own URL string and
        // its own cache entry.
        val url = "$baseUrl/api/deviceGroups/$deviceGroupId/currentKeys?locationType=$locationType"
        // The caller's callback is wrapped by CacheCheckOnSuccess for this URL before the
        // 15-minute cached GET.
        val onSuccessFun = CacheCheckOnSuccess(url, this, onSuccess)
        doAuthGetCache<Key, List<Key>>(url, onSuccessFun, onFailure, Cache.MINUTES_15)
    }

    override fun putAccountLockdown(
        userId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("disabling account")
        // Sets disabled to true on the user record. The reply is left untyped as Any, and the
        // cache is not invalidated.
        val payload: Map<String, Any?> = mapOf("disabled" to true)
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/users/$userId",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun putTOSAccept(
        userId: String,
        onSuccess: (response: User) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("putting TOS accept")
        // Same user URL as the lockdown; only agreedToTerms is sent, and the reply is parsed as
        // User.
        val payload: Map<String, Any?> = mapOf("agreedToTerms" to true)
        this.httpClient.doAuthPut<User, User>(
            url = "$baseUrl/api/users/$userId",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postSovereignRecoveryInfoRequest(
        userId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting request for sov recovery info send for $userId")
        // An empty map is posted; the request carries no data beyond the userId in the path.
        this.httpClient.doAuthPost<Any, Any>(
            url = "$baseUrl/api/users/$userId/sendRecoveryInfo",
            body = mapOf<String, Any?>(),
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun deleteTx(
        txId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("deleting tx: $txId")
        // Deleting a transaction invalidates the cache before onSuccess runs.
        this.httpClient.doAuthDelete<Any, Any>(
            url = "$baseUrl/api/transactions/$txId",
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun postCreateRecoveryQuestions(
        questions: List<SecurityQA>,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.sanitizedDebug("posting recovery questions: $questions")
        // Takes only question and answer from each entry, so the body is a JSON array of two-key
        // objects in list order.
        val payload = questions.map {
            mapOf(
                "question" to it.question,
                "answer" to it.answer
            )
        }
        this.httpClient.doAuthPost<Any, Any>(
            url = "$baseUrl/api/recoveryQuestions",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun getRecoveryQuestions(
        onSuccess: (questions: List<SecurityQA>) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting recovery questions")
        this.httpClient.doAuthGet<SecurityQA, List<SecurityQA>>(
            url = "$baseUrl/api/recoveryQuestions",
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postRecoveryChallengeResponse(
        qas: List<SecurityQA>,
        sigId: String,
        onSuccess: (recoveryRequest: RecoveryRequest) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("posting recovery questions to sig: $sigId")
        // Here the SecurityQA objects are sent whole under recoveryQuestions, unlike
        // postCreateRecoveryQuestions, which reduces each one to question and answer.
        val payload = mapOf("recoveryQuestions" to qas)
        this.httpClient.doAuthPost<RecoveryRequest, RecoveryRequest>(
            url = "$baseUrl/api/signatures/$sigId/recoveryRequests",
            body = payload,
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun deleteSig(
        sigId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("deleting sig: $sigId")
        this.httpClient.doAuthDelete<Any, Any>(
            url = "$baseUrl/api/signatures/$sigId",
            onSuccessFun = cacheInvalidatingOnSuccess(onSuccess),
            onFailure = onFailure
        )
    }

    override fun putDeviceGroupDisplayLabel(
        deviceGroupId: String,
        displayLabel: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("updating DeviceGroup($deviceGroupId) display label to $displayLabel")
        // A single-key body: only the display label changes, and the reply is untyped.
        val payload = mutableMapOf<String, Any?>("displayLabel" to displayLabel)
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/deviceGroups/$deviceGroupId",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postCreateKeyManager(
        deviceGroupId: String,
        keyManagerEmail: String,
        onSuccess: (response: DeviceGroup.Permission) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug(
            "adding key manager to DeviceGroup($deviceGroupId)." +
                "  email=$keyManagerEmail"
        )
        // A nested body: signingUser holds an object whose only key is email.
        val payload = mapOf(
            "signingUser" to mapOf("email" to keyManagerEmail)
        )
        this.httpClient.doAuthPost<DeviceGroup.Permission, DeviceGroup.Permission>(
            url = "$baseUrl/api/deviceGroups/$deviceGroupId/deviceGroupPermissions",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun deleteKeyManager(
        deviceGroupPermissionId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("deleting DeviceGroupPermission($deviceGroupPermissionId)")
        this.httpClient.doAuthDelete<Any, Any>(
            url = "$baseUrl/api/deviceGroupPermissions/$deviceGroupPermissionId",
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postAssignKeyManager(
        deviceGroupId: String,
        signingUserid: String,
        locationType: String,
        canCreateTxs: Boolean?,
        onSuccess: (response: DeviceGroup.Permission) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug(
            "assigning User($signingUserid) to $locationType" +
                " for DeviceGroup($deviceGroupId)"
        )
        // signingUserId and locationType are always sent; role depends on canCreateTxs below.
        val payload = mutableMapOf<String, Any?>(
            "signingUserId" to signingUserid,
            "locationType" to locationType
        )
        // Maps true to sign-and-create and false to sign-only. A null canCreateTxs leaves role out
        // entirely.
        canCreateTxs?.let {
            payload["role"] = if (canCreateTxs) {
                "sign-and-create"
            } else {
                "sign-only"
            }
        }
        this.httpClient.doAuthPost<DeviceGroup.Permission, DeviceGroup.Permission>(
            url = "$baseUrl/api/deviceGroups/$deviceGroupId/deviceGroupPermissions",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postKeyManagerCanSignTx(
        deviceGroupPermissionId: String,
        canCreateTxs: Boolean,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        // Same mapping as postAssignKeyManager, but the flag is non-null here, so role is always
        // present in the PUT body.
        val role = if (canCreateTxs) {
            "sign-and-create"
        } else {
            "sign-only"
        }

        logger.debug("to canCreateTxs=$canCreateTxs for DeviceGroupPermission($deviceGroupPermissionId)")
        val payload = mapOf("role" to role)
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/deviceGroupPermissions/$deviceGroupPermissionId",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun serverLogout(
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("logging out")
        // A DELETE on the same auth path that login POSTs to, sent through the authenticated
        // helper. The cache is not invalidated here.
        this.httpClient.doAuthDelete<Any, Any>(
            url = "$baseUrl/auth/local",
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun resendHWSigEmail(
        sigId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("resending email to $sigId")
        // An empty map is sent as the PUT body.
        val payload = mapOf<String, Any?>()
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/signatures/$sigId/resend",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun updateDeviceGroupPermission(
        deviceGroupPermissionId: String,
        locationType: String?,
        onSuccess: (response: DeviceGroup.Permission) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("updating device group permissions")
        // A non-null locationType becomes a one-entry map. A null one becomes a literal JSON
        // string that sets locationType to null, so doAuthPut receives a map in one case and a
        // String in the other.
        val body = locationType?.let {
            mutableMapOf<String, Any?>(
                "locationType" to locationType
            )
        } ?: "{\"locationType\":null} "

        this.httpClient.doAuthPut<DeviceGroup.Permission, DeviceGroup.Permission>(
            url = "$baseUrl/api/deviceGroupPermissions/$deviceGroupPermissionId",
            body = body,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun changeDeviceGroupExpectedLocationTypes(
        deviceGroupId: String,
        desiredKeySetupType: DeviceGroup.KeySetupType,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("switching DeviceGroup($deviceGroupId) to $desiredKeySetupType")
        // expectedLocationTypes may be null. The safe call then stores null under the key rather
        // than dropping the key.
        val expectedLocationTypes = desiredKeySetupType.expectedLocationTypes
        val payload = mapOf(
            "expectedLocationTypes" to expectedLocationTypes?.toList()
        )
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/deviceGroups/$deviceGroupId/expectedLocationTypes",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun resendHWLinkEmail(
        deviceId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("resending email for Device($deviceId)")
        // An empty map is sent as the PUT body, the same shape as resendHWSigEmail but on the
        // device path.
        val payload = mapOf<String, Any?>()
        this.httpClient.doAuthPut<Any, Any>(
            url = "$baseUrl/api/devices/$deviceId/resend",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun getFeeRate(
        walletAccountId: String,
        onSuccess: (feeRate: FeeRate) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("getting fee rate for WalletAccount($walletAccountId)")
        // The fee estimate is read through doAuthGet without caching.
        val url = "$baseUrl/api/walletAccounts/$walletAccountId/transactions/feeRateEstimate"
        this.httpClient.doAuthGet<FeeRate, FeeRate>(
            url = url,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postCloudMessagingToken(
        token: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.sanitizedDebug("posting cloud messaging token: $token")
        // The token is the only field sent in the body.
        val payload = mapOf("token" to token)
        this.httpClient.doAuthPost<Any, Any>(
            url = "$baseUrl/api/notificationTokens",
            body = payload,
            onSuccessFun = onSuccess,
            onFailure = onFailure
        )
    }

    override fun postForceIngestWalletAccount(
        walletAccountId: String,
        onSuccess: (response: Any) -> Unit,
        onFailure: (e: Exception) -> Unit
    ) {
        logger.debug("force ingesting WalletAccount($walletAccountId)")
        // In offline mode the request is skipped, and neither onSuccess nor onFailure is called,
        // so the caller receives no callback at all.
        if (!isOfflineMode()) {
            this.httpClient.doAuthPost<Any, Any>(
                url = "$baseUrl/api/walletAccounts/$walletAccountId/ingest",
                body = mapOf<String, Any?>(),
                onSuccessFun = onSuccess,
                onFailure = onFailure
            )
        }
    }

    /**
     * A missing offline_mode entry reads as null and counts as online; only a stored true turns
     * offline mode on.
     */
    internal fun isOfflineMode(): Boolean {
        return getBoolean("offline_mode") == true
    }

    /**
     * Reified so that T::class can be passed to the cache. It always passes true as the third
     * argument, and a miss comes back as null through the nullable cast.
     */
    private inline fun <reified T : Any> getCachedUrlObject(
        url: String
    ): T? = this.cache.get(
        url,
        T::class,
        true
    ) as T?

    private inline fun <reified T : Any, U> doAuthGetCache(
        url: String,
        noinline onSuccess: (obj: U) -> Unit,
        noinline onFailure: (e: Exception) -> Unit,
        cacheTTL: Long? = Cache.MINUTES_15,
        writeCacheOnly: Boolean = false
    ) {
        // The cache lookup and any network call run on IO. All cache handling is left to
        // cacheLookup, which receives writeCacheOnly and cacheTTL unchanged.
        this.coroutineScope.launch(Dispatchers.IO) {
            // Inside this lambda, this is the launched IO coroutine, and that coroutine is what
            // cacheLookup receives. The helper is inline with a reified T so the type survives
            // into the lambda, and its callbacks are noinline because the lambda captures them.
            // Callers that omit the last two arguments get a 15-minute TTL with writeCacheOnly
            // false.
            cacheLookup<T, U>(this, writeCacheOnly, url, onSuccess, onFailure, cacheTTL)
        }
    }

    /**
     * Recomputed on every read. Offline mode reports no connection without asking the system.
     * Otherwise, a null activeNetworkInfo or a network that is not connected both yield false.
     */
    internal val hasNetworkConnection: Boolean
        get() {
            return if (isOfflineMode()) {
                false
            } else {
                val network = getCm().activeNetworkInfo
                network?.isConnected == true
            }
        }

    /**
     * Generic, so it fits any response type. cache.invalidate() runs first on the success path, so
     * any cached read the callback starts comes after the invalidation. Only onSuccess is wrapped,
     * so a failed request leaves the cache as it was.
     */
    fun <T> cacheInvalidatingOnSuccess(onSuccess: (T) -> Unit): (T) -> Unit {
        return { t: T ->
            this.cache.invalidate()

            onSuccess.invoke(t)
        }
    }

    companion object {
        /**
         * One logger shared by all instances; the request methods log their actions through it.
         */
        val logger = LoggerFactory.getLogger(ProductionRepository::class.java)
    }

    /**
     * From here on, the key-value methods forward unchanged to dataStore. isOfflineMode reads its
     * flag through getBoolean below.
     */
    override fun remove(key: String) {
        dataStore.remove(key)
    }

    override fun save(key: String, str: String) {
        dataStore.save(key, str)
    }

    override fun save(key: String, num: BigDecimal) {
        dataStore.save(key, num)
    }

    override fun save(key: String, bool: Boolean) {
        dataStore.save(key, bool)
    }

    override fun getNum(key: String): BigDecimal? {
        return dataStore.getNum(key)
    }

    override fun getString(key: String): String? {
        return dataStore.getString(key)
    }

    /**
     * Returns null when the key is absent, which isOfflineMode treats as false.
     */
    override fun getBoolean(key: String): Boolean? {
        return dataStore.getBoolean(key)
    }

    override fun keyset(): List<String> {
        return dataStore.keyset()
    }

}
