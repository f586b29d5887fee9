/*
 * Builds the app's shared service objects once, when the supplier is constructed, and hands them
 * out by requested class through supply(). The constructor turns on file logging if a
 * SovLog-capable logger factory is bound, then creates the storage, safe store, repository, keys
 * and app state in dependency order. It closes the repository/app-state cycle by assignment and
 * finally registers every redux reducer on the dispatcher. The repository and the token-refresh
 * reducer share one mutex. The redux implementation package also receives several objects through
 * package-level properties. supply() returns the shared instances for most service types, builds a
 * new logic object per call for display-bound types, and throws for any class it does not list.
 */
package casa.keys.vault

import android.app.Application
import android.content.Context

import casa.keys.sovlogs.SovLog
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.crypto.BitcoinJFactory
import casa.keys.vault.crypto.BitcoinJKeys
import casa.keys.vault.data.AndroidAssetFileSystem
import casa.keys.vault.data.AndroidSafeStore
import casa.keys.vault.data.AppStateImpl
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.BitcoinPriceApiClientImpl
import casa.keys.vault.data.CacheImpl
import casa.keys.vault.data.Coin
import casa.keys.vault.data.DataStoreImpl
import casa.keys.vault.data.EthereumClientImpl
import casa.keys.vault.data.GoogleDriveBackupAuthenticator
import casa.keys.vault.data.KlaxonParser
import casa.keys.vault.data.ProductionRepository
import casa.keys.vault.data.SendWyreApiClientImpl
import casa.keys.vault.data.VaultApiClientImpl
import casa.keys.vault.device.AndroidMachine
import casa.keys.vault.device.WorkManagerJobScheduler
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.logic.BitcoinAddressLogicImpl
import casa.keys.vault.logic.DeviceStatusLogic
import casa.keys.vault.logic.DeviceStatusLogicImpl
import casa.keys.vault.logic.MobileKeySetupLogic
import casa.keys.vault.logic.MobileKeySetupLogicImpl
import casa.keys.vault.logic.PickHWTeamMemberLogic
import casa.keys.vault.logic.PickHWTeamMemberLogicImpl
import casa.keys.vault.logic.SecurityQuestionChallengeLogic
import casa.keys.vault.logic.SecurityQuestionChallengeLogicImpl
import casa.keys.vault.logic.SecurityQuestionLogic
import casa.keys.vault.logic.SecurityQuestionLogicImpl
import casa.keys.vault.logic.TeamSigningLogic
import casa.keys.vault.logic.TeamSigningLogicImpl
import casa.keys.vault.logic.TransactionCreationLogic
import casa.keys.vault.logic.TransactionCreationLogicImpl
import casa.keys.vault.logic.TransactionSignaturesLogic
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.logic.TransferFundsLogic
import casa.keys.vault.logic.TransferFundsLogicImpl
import casa.keys.vault.logic.WalletSendDestinationLogic
import casa.keys.vault.logic.WalletSendDestinationLogicImpl
import casa.keys.vault.logic.WalletsListLogic
import casa.keys.vault.logic.WalletsListLogicImpl
import casa.keys.vault.notifications.AndroidNotifications
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.LightAppLoadAction
import casa.keys.vault.redux.impl.composite.SubAccountComposite
import casa.keys.vault.redux.impl.reducer.AirGapReducer
import casa.keys.vault.redux.impl.reducer.AppLoadReducer
import casa.keys.vault.redux.impl.reducer.AppStatusReducer
import casa.keys.vault.redux.impl.reducer.BalanceChangeReducer
import casa.keys.vault.redux.impl.reducer.BaseHandoffTokenReducer
import casa.keys.vault.redux.impl.reducer.BioInfoUpdatedReducer
import casa.keys.vault.redux.impl.reducer.BuyBitcoinOpenReducer
import casa.keys.vault.redux.impl.reducer.BuyBitcoinReadyToCheckoutReducer
import casa.keys.vault.redux.impl.reducer.BuyBitcoinTxRefreshReducer
import casa.keys.vault.redux.impl.reducer.ClearCacheReducer
import casa.keys.vault.redux.impl.reducer.CloudMessagingReducer
import casa.keys.vault.redux.impl.reducer.DebitCardInformationReducer
import casa.keys.vault.redux.impl.reducer.DeleteAccountReducer
import casa.keys.vault.redux.impl.reducer.DeleteTransactionReducer
import casa.keys.vault.redux.impl.reducer.DeviceGroupExpectedLocationsReducer
import casa.keys.vault.redux.impl.reducer.EthShieldReducer
import casa.keys.vault.redux.impl.reducer.EthereumSignatureReducer
import casa.keys.vault.redux.impl.reducer.ForceIngestReducer
import casa.keys.vault.redux.impl.reducer.HWWTwoFAReducer
import casa.keys.vault.redux.impl.reducer.HealthCheckReducer
import casa.keys.vault.redux.impl.reducer.HiddenAssetsReducer
import casa.keys.vault.redux.impl.reducer.ImportKeyBackupReducer
import casa.keys.vault.redux.impl.reducer.InternetConnectionStateReducer
import casa.keys.vault.redux.impl.reducer.KeysetDataLoadReducer
import casa.keys.vault.redux.impl.reducer.LoginReducer
import casa.keys.vault.redux.impl.reducer.LogoutReducer
import casa.keys.vault.redux.impl.reducer.MarkQueuedCompromisedDevicesReducer
import casa.keys.vault.redux.impl.reducer.MobileKeyReducer
import casa.keys.vault.redux.impl.reducer.RecoveryPhotoReducer
import casa.keys.vault.redux.impl.reducer.RecoveryQuestionsHealthCheckReducer
import casa.keys.vault.redux.impl.reducer.RecoveryResetReducer
import casa.keys.vault.redux.impl.reducer.ReloadApiTokensReducer
import casa.keys.vault.redux.impl.reducer.RepeatBuyOrderReducer
import casa.keys.vault.redux.impl.reducer.RequestAddressReducer
import casa.keys.vault.redux.impl.reducer.ResetPasswordReducer
import casa.keys.vault.redux.impl.reducer.SafeStoreChangeReducer
import casa.keys.vault.redux.impl.reducer.SeedExportReducer
import casa.keys.vault.redux.impl.reducer.SendWyreAccountCreateReducer
import casa.keys.vault.redux.impl.reducer.SendWyreFieldUpdateReducer
import casa.keys.vault.redux.impl.reducer.SendWyreLimitsChangeReducer
import casa.keys.vault.redux.impl.reducer.SendWyreRefreshAccountReducer
import casa.keys.vault.redux.impl.reducer.SendWyreTransferReducer
import casa.keys.vault.redux.impl.reducer.SendWyreUrlReducer
import casa.keys.vault.redux.impl.reducer.ShowDebitCardInfoReducer
import casa.keys.vault.redux.impl.reducer.SubAccountReducer
import casa.keys.vault.redux.impl.reducer.SuccessfulHealthCheckReducer
import casa.keys.vault.redux.impl.reducer.TransactionBroadcastReducer
import casa.keys.vault.redux.impl.reducer.TransactionHistoryExportReducer
import casa.keys.vault.redux.impl.reducer.TransactionsReducer
import casa.keys.vault.redux.impl.reducer.TwoFAReducer
import casa.keys.vault.redux.impl.reducer.UpdateAppCoinReducer
import casa.keys.vault.redux.impl.reducer.UpdateTransactionMemoReducer
import casa.keys.vault.redux.impl.reducer.UpdateUserPreferencesReducer
import casa.keys.vault.redux.impl.reducer.UserCommunicationPreferencesReducer
import casa.keys.vault.redux.impl.reducer.UserDidReducer
import casa.keys.vault.redux.impl.reducer.UserNeedsVerifiedEmailReducer
import casa.keys.vault.redux.impl.reducer.UserUpdateOutsideAppReducer
import casa.keys.vault.redux.impl.reducer.VaultAuthRefreshReducer
import casa.keys.vault.redux.impl.reducer.WalletAccountUpdateReducer
import casa.keys.vault.redux.impl.reducer.WriteFileReducer
import casa.keys.vault.redux.reducer.BuyBitcoinPricesReducer
import casa.keys.vault.redux.reducer.SendWyreOrderQuoteReducer
import casa.keys.vault.service.CloudMessagingImpl
import casa.keys.vault.toolbox.AppControllerImpl
import casa.keys.vault.toolbox.DevicesPoller
import casa.keys.vault.toolbox.NetworkConnectivity
import casa.keys.vault.toolbox.SovLogLoggerFactory

import com.datadog.android.DatadogInterceptor
import com.github.browep.dsdi.DependencySupplier

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

import okhttp3.Interceptor

import org.slf4j.impl.StaticLoggerBinder

/**
 * Creates dependencies for the whole app
 *
 * @param application The application to read things like file paths and application contexts.
 */
open class ProductionDependencySupplier(val application: Application) : DependencySupplier() {

    /**
     * The same lock goes to the ProductionRepository below and to VaultAuthRefreshReducer. Token
     * refreshes started from either place therefore take one shared lock instead of each holding
     * its own.
     */
    private val refreshTokenMutex = Mutex()

    /**
     * Public and assigned in init only after the repository exists. Its AppStateImpl is also
     * written back into repository.appState, so both hold the same object.
     */
    val appState: AppState
    /**
     * The repository URL, VaultApiClientImpl and the SendWyre client use this scheme. The price and
     * Ethereum clients below take whole URLs (https unless their settings say otherwise).
     */
    private val urlScheme = if (BuildConfig.USE_HTTPS) "https://" else "http://"
    private val apiHost = setting("casa.api.host", "connect.vaulthost.example")
    /**
     * Host name only; SendWyreApiClientImpl gets it together with urlScheme as separate arguments.
     */
    private val wyreHost = setting("casa.wyre.host", "api.sendwyre.com")
    /**
     * Used whole as the price client's base, so urlScheme is never prepended to it.
     */
    private val priceServiceUrl = setting("casa.price.url", "https://price-service.vaulthost.example")
    /**
     * A base only: the Ethereum clients in applyReducers append "/testnet" or "/mainnet" to it.
     */
    private val ethNodeUrl = setting("casa.eth.url", "https://connect.vaulthost.example/ethNode/rpc")
    /** Google Drive's root for the cloud backup; unset, the Drive client's own (Google's host) with Play services' token. */
    private val driveRootUrl: String? = System.getProperty("casa.drive.url")

    /**
     * Always null here, and it is only passed on to VaultApiClientImpl.
     */
    private val debugOutputDir: File? = null

    private val repository: ProductionRepository
    /**
     * One parser instance is shared by the cache, repository, app state, security question logic
     * and the redux implementation package.
     */
    private val parser: Parser = KlaxonParser()
    /**
     * Backed by the private "device" preferences file, apart from the app-wide DataStoreImpl built
     * in init. Any injection request for DataStore receives this store, and so do UserDidReducer
     * and the redux package.
     */
    private val deviceOnlyDataStore: DataStore = DataStoreImpl(application,
            application.getSharedPreferences("device", Context.MODE_PRIVATE))
    /**
     * The cache keeps its entries in its own private "api_cache" preferences file, parsed with the
     * shared parser. Login, logout and cache-clear reducers get this same instance.
     */
    private val cache: Cache = CacheImpl(
            DataStoreImpl(application, application.getSharedPreferences("api_cache", Context.MODE_PRIVATE)), parser)
    private val bitcoinFactory: BitcoinFactory
    private val keys: Keys
    private val safeStore: SafeStore
    private val dispatcher: Dispatcher
    private val devicesPoller: DevicesPoller
    private val appController: AppController
    /**
     * In the shown code it is only handed to VaultApiClientImpl, so other clients built here do
     * not get it.
     */
    private val networkInterceptor: Interceptor = DatadogInterceptor()

    /**
     * Property initializers above run before this block, so parser, deviceOnlyDataStore, cache and
     * the URL settings are already usable here. The vals declared without a value must each be
     * assigned exactly once below.
     */
    init {
        // app-wide store, separate from the device-only one
        val dataStore: DataStore = DataStoreImpl(application)
        // Only a SovLogLoggerFactory can receive a SovLog. Any other bound factory leaves file
        // logging unset and just logs an error naming the factory found.
        when (val loggerFactory = StaticLoggerBinder.getSingleton().loggerFactory) {
            is SovLogLoggerFactory -> {
                // Keeps the log files of one day under filesDir/log. Logging stays off when
                // "logging_enabled" was never stored.
                loggerFactory.sovLog = SovLog(File(application.filesDir, "log"), numberOfDaysToKeep = 1,
                        enabled = dataStore.getBoolean("logging_enabled") ?: false)
                // From here on, the log files are written under filesDir/log.
                logger.info("sov log set")
            }
            else -> {
                // Startup continues without file logging in this case.
                logger.error("error creating sov logs, $loggerFactory")
            }
        }
        // One machine object is shared by the safe store and the repository.
        val machine = AndroidMachine(application)
        // Built on the app-wide data store, not the device-only one.
        safeStore = AndroidSafeStore(
                application, dataStore, machine)

        // Receives this supplier itself, and is then passed into the repository below.
        appController = AppControllerImpl(this, application)

        // The base URL is scheme + apiHost + "/vaultApi". The version string, hash and host/pin
        // pairs given here are repeated literally for the other API clients in applyReducers.
        // Changing one place without the others makes the clients disagree.
        repository = ProductionRepository(application, "${urlScheme}$apiHost/vaultApi",
                parser, appController, dataStore, safeStore, cache, machine, "4.0.1",
                "2cb2b2bd81e989438c6840c260277031c02f7223",
                listOf("api.vaulthost.example" to "sha256/H9oNkKW8btk4LaYFqsvi62I1S4zDNgHB1Cm9x8MOXbM=",
                        "*.vaulthost.example" to "sha256/CjBzoCtUpf8mpiVqW4gZqV/MvPMyL0Ee5SHhJHwqosA="),
                refreshTokenMutex)

        // Typed Keys here, but passed to applyReducers as its BitcoinJKeys parameter.
        keys = BitcoinJKeys()


        // AppState needs the repository, and the repository needs AppState, so the cycle is closed
        // by setting repository.appState right after. Nothing may use the repository's app state before that call.
        appState = AppStateImpl(repository, parser, safeStore, cache)
        // Must come before any repository code reads its appState.
        repository.appState = appState

        // Shares the repository instance; every request for DevicesPoller returns this one object.
        devicesPoller = DevicesPoller(repository)
        // One shared factory, used by supply() and by the signing and recovery reducers.
        bitcoinFactory = BitcoinJFactory()

        // dispatch
        val reduxStore = CasaReduxStore(dataStore, safeStore)
        // The dispatcher wraps the store that many reducers also receive directly.
        dispatcher = Dispatcher(reduxStore)
        // Must run last in init because applyReducers reads the repository property.
        applyReducers(application, dispatcher, reduxStore, keys,
                cache, deviceOnlyDataStore, bitcoinFactory, safeStore)
    }

    /**
     * Matches the exact requested Class object, so an interface must be asked for by the listed
     * class, not a subclass. Service types return the fields created in init, so the same object
     * comes back every time. Logic, notifier and scheduler types are built anew on each call. Any
     * other class throws IllegalArgumentException. The final unchecked cast means a caller gets
     * back whatever the matching branch produced.
     */
    override fun <T : Any> supply(injectee: Any?, injectionClass: Class<T>?): T =
            @Suppress("UNCHECKED_CAST") when (injectionClass) {
                // Requests for Repository get the concrete ProductionRepository field.
                Repository::class.java -> {
                    repository
                }
                Keys::class.java -> {
                    keys
                }
                AppState::class.java -> {
                    appState
                }
                DevicesPoller::class.java -> {
                    devicesPoller
                }
                BitcoinFactory::class.java -> {
                    bitcoinFactory
                }
                AppController::class.java -> {
                    appController
                }
                Parser::class.java -> {
                    parser
                }

                SafeStore::class.java -> {
                    safeStore
                }

                Cache::class.java -> {
                    cache
                }

                // The companion object itself serves as the factory, so no state from this
                // supplier goes into it.
                TransferFundsLogic.Factory::class.java -> {
                    TransferFundsLogicImpl.Companion
                }

                WalletsListLogic.Factory::class.java -> {
                    WalletsListLogicImpl.Companion
                }

                WalletSendDestinationLogic.Factory::class.java -> {
                    WalletSendDestinationLogicImpl.Companion
                }

                // The injectee must be a BaseActivity that also implements MobileKeySetupLogic.Display.
                MobileKeySetupLogic.Factory::class.java -> {
                    // Both casts fail with ClassCastException if the injectee lacks either type.
                    // The logic's work is scoped to that activity's coroutineScope.
                    MobileKeySetupLogicImpl.FactoryImpl(injectee as MobileKeySetupLogic.Display, repository, safeStore,
                            keys, appState, (injectee as BaseActivity).coroutineScope)
                }

                // The injectee must implement DeviceStatusLogic.Display. A fresh job scheduler and
                // AccountExpirationLogic are created for every call, and UI work is posted on
                // Dispatchers.Main.
                DeviceStatusLogic.Factory::class.java -> {
                    DeviceStatusLogicImpl.FactoryImpl(
                            display = injectee as DeviceStatusLogic.Display,
                            repository = repository,
                            appState = appState,
                            mainCoroutineContext = Dispatchers.Main,
                            keys = keys,
                            safeStore = safeStore,
                            accountExpirationLogic = AccountExpirationLogic.Companion.create(
                                    repository = repository,
                                    jobScheduler = WorkManagerJobScheduler.Companion.create(application)
                            )
                    )
                }

                // The injectee must implement TransactionSignaturesLogic.Display, and main-thread
                // callbacks use Dispatchers.Main.
                TransactionSignaturesLogic.Factory::class.java -> {
                    TransactionSignaturesLogicImpl.FactoryImpl(
                            display = injectee as TransactionSignaturesLogic.Display,
                            repository = repository,
                            bitcoinFactory = bitcoinFactory,
                            safeStore = safeStore,
                            mainCoroutineContext = Dispatchers.Main)
                }

                // The injectee must implement TransactionCreationLogic.Display.
                TransactionCreationLogic.Factory::class.java -> {
                    // Each factory gets its own BitcoinAddressLogic built from the shared
                    // repository. The separate BitcoinAddressLogic branch below is not involved.
                    TransactionCreationLogicImpl.FactoryImpl(injectee as TransactionCreationLogic.Display, repository, appState,
                            bitcoinFactory, safeStore, BitcoinAddressLogicImpl.create(repository))
                }

                // A new instance is returned on every request.
                BitcoinAddressLogic::class.java -> {
                    BitcoinAddressLogicImpl.create(repository = repository)
                }

                // The injectee must implement SecurityQuestionLogic.Display. The question data is
                // read through an asset file system over the application.
                SecurityQuestionLogic::class.java -> {
                    SecurityQuestionLogicImpl.create(
                            display = injectee as SecurityQuestionLogic.Display,
                            assetFileSystem = AndroidAssetFileSystem(application),
                            repository = repository,
                            parser = parser,
                            appState = appState)
                }

                // The injectee must implement SecurityQuestionChallengeLogic.Display.
                SecurityQuestionChallengeLogic.Factory::class.java -> {
                    SecurityQuestionChallengeLogicImpl.FactoryImpl(
                            display = injectee as SecurityQuestionChallengeLogic.Display,
                            repository = repository)
                }

                // The injectee must be a BaseActivity that also implements
                // BackupAuthenticator.Display, since it is cast to both. A null driveRootUrl is
                // passed through as it is.
                BackupAuthenticator::class.java -> {
                    GoogleDriveBackupAuthenticator.create(
                            display = injectee as BackupAuthenticator.Display,
                            activity = (injectee as BaseActivity),
                            lifecycleCoroutineScope = (injectee as BaseActivity).coroutineScope,
                            repository = repository,
                            safeStore = safeStore,
                            driveRootUrl = driveRootUrl)
                }

                // The app-wide store made in init stays local to init and is never supplied here.
                DataStore::class.java -> {
                    deviceOnlyDataStore
                }

                // A new instance per request, sharing the repository and app state.
                TeamSigningLogic::class.java -> {
                    TeamSigningLogicImpl(
                            repository,
                            appState
                    )
                }

                // A new instance per request.
                PickHWTeamMemberLogic::class.java -> {
                    PickHWTeamMemberLogicImpl.create(
                            appState,
                            repository
                    )
                }

                // Built the same way as the one nested in the DeviceStatusLogic branch, but as a
                // separate object.
                AccountExpirationLogic::class.java -> {
                    AccountExpirationLogic.create(
                            repository,
                            WorkManagerJobScheduler.create(application)
                    )
                }

                // A new scheduler per request, over the application context.
                WorkManagerJobScheduler::class.java -> {
                    WorkManagerJobScheduler.create(application)
                }

                // Notifications are built per request with the shared app state.
                Notifications::class.java -> {
                    AndroidNotifications.create(application, appState)
                }

                // The same dispatcher that applyReducers filled with reducers.
                Dispatcher::class.java -> {
                    dispatcher
                }

                else -> {
                    // Reached for every class not matched above, including null.
                    throw IllegalArgumentException("could not supply $injectionClass")
                }
            } as T

    /**
     * Set up all the reducers
     */
    private fun applyReducers(context: Context, dispatcher: Dispatcher, reduxStore: CasaReduxStore,
            keys: BitcoinJKeys, cache: Cache, deviceOnlyDataStore: DataStore, bitcoinFactory: BitcoinFactory,
            safeStore: SafeStore) {
        // Gets the base URL without a scheme, and the scheme apart.
        val sendWyreApiClient = SendWyreApiClientImpl(
                dispatcher = dispatcher,
                referrerAccountId = "YOUR_SENDWYRE_ACCOUNT_ID",
                wyreHostName = wyreHost,
                casaApiHost = "$apiHost/vaultApi",
                casaCertPairs = listOf("api.vaulthost.example" to "sha256/H9oNkKW8btk4LaYFqsvi62I1S4zDNgHB1Cm9x8MOXbM=",
                        "*.vaulthost.example" to "sha256/CjBzoCtUpf8mpiVqW4gZqV/MvPMyL0Ee5SHhJHwqosA="),
                userAgentVersion = "4.0.1",
                gitHash = "2cb2b2bd81e989438c6840c260277031c02f7223",
                urlScheme = urlScheme
        )
        // Gets the scheme-less host and the scheme separately, like the wyre client. It is the
        // only client here that receives the debug directory and the network interceptor.
        val vaultApiClient: VaultApiClient = VaultApiClientImpl(
                "$apiHost/vaultApi",
                listOf("api.vaulthost.example" to "sha256/H9oNkKW8btk4LaYFqsvi62I1S4zDNgHB1Cm9x8MOXbM=",
                        "*.vaulthost.example" to "sha256/CjBzoCtUpf8mpiVqW4gZqV/MvPMyL0Ee5SHhJHwqosA="),
                "4.0.1", "2cb2b2bd81e989438c6840c260277031c02f7223", debugOutputDir, urlScheme,
                networkInterceptor
        )
        // Falls back to Bitcoin when fromShortCode returns null for "BTC".
        val coin = Coin.fromShortCode("BTC") ?: Bitcoin
        // Takes priceServiceUrl whole, together with the same version and hash strings the other
        // clients use.
        val bitcoinPriceApiClient = BitcoinPriceApiClientImpl(
                "4.0.1", "2cb2b2bd81e989438c6840c260277031c02f7223",
                priceServiceUrl
        )
        // Connectivity is read once, at the end of this method, to seed the light load action.
        // That action is dispatched only after every reducer has been registered.
        val networkConnectivity = NetworkConnectivity(context)
        // These package-level properties must be set before the load action is dispatched at the
        // end. Code in the redux implementation package reads these shared objects from there
        // rather than through constructors.
        casa.keys.vault.redux.impl.safeStore = safeStore
        casa.keys.vault.redux.impl.repository = repository
        casa.keys.vault.redux.impl.keys = keys
        casa.keys.vault.redux.impl.deviceOnlyDataStore = deviceOnlyDataStore
        casa.keys.vault.redux.impl.parser = parser
        // Copies the build flag into a static on SubAccountComposite.
        SubAccountComposite.testBitcoinSubAccountsEnabled = BuildConfig.TBTC_SUBACCOUNTS_ENABLED

        // With the default setting, this client calls ethNodeUrl + "/testnet".
        val ethereumRPCClient = EthereumClientImpl(
            rpcUrl = "$ethNodeUrl/testnet"
        )
        // With the default setting, this client calls ethNodeUrl + "/mainnet".
        val etherscanClient = EthereumClientImpl(
            rpcUrl = "$ethNodeUrl/mainnet"
        )
        // add reducers here
        dispatcher += AppLoadReducer(reduxStore)
        // Gets both API clients, the price client, the safe store and the repository.
        dispatcher += KeysetDataLoadReducer(vaultApiClient, sendWyreApiClient, safeStore,
                bitcoinPriceApiClient, repository)
        dispatcher += BuyBitcoinPricesReducer(bitcoinPriceApiClient, repository)
        dispatcher += SendWyreOrderQuoteReducer(sendWyreApiClient)
        dispatcher += BuyBitcoinOpenReducer(coin, bitcoinPriceApiClient, sendWyreApiClient, repository)
        dispatcher += SendWyreUrlReducer(sendWyreApiClient)
        dispatcher += ShowDebitCardInfoReducer()
        dispatcher += DebitCardInformationReducer()
        dispatcher += BuyBitcoinTxRefreshReducer(vaultApiClient)
        dispatcher += UserUpdateOutsideAppReducer(vaultApiClient, repository)
        dispatcher += UserNeedsVerifiedEmailReducer(vaultApiClient)
        // Holds refreshTokenMutex, the same lock as the repository.
        dispatcher += VaultAuthRefreshReducer(vaultApiClient, safeStore, refreshTokenMutex)
        dispatcher += SafeStoreChangeReducer()
        dispatcher += SeedExportReducer(vaultApiClient, safeStore)
        dispatcher += MarkQueuedCompromisedDevicesReducer(vaultApiClient, repository)
        dispatcher += BuyBitcoinReadyToCheckoutReducer(sendWyreApiClient)
        dispatcher += InternetConnectionStateReducer()
        dispatcher += BioInfoUpdatedReducer()
        dispatcher += SendWyreLimitsChangeReducer()
        dispatcher += BalanceChangeReducer()
        dispatcher += SendWyreAccountCreateReducer(sendWyreApiClient)
        dispatcher += SendWyreFieldUpdateReducer(sendWyreApiClient)
        dispatcher += SendWyreRefreshAccountReducer(sendWyreApiClient)
        dispatcher += SendWyreTransferReducer(sendWyreApiClient, vaultApiClient)
        dispatcher += UserDidReducer(repository, deviceOnlyDataStore)
        dispatcher += ForceIngestReducer(vaultApiClient)
        // Gets the redux store directly, and the same version string the API clients use.
        dispatcher += LoginReducer(
                vaultApiClient,
                repository,
                safeStore,
                cache,
                reduxStore,
                "4.0.1")
        // Shares the cache and redux store with LoginReducer and ClearCacheReducer.
        dispatcher += LogoutReducer(repository, vaultApiClient, cache, reduxStore)
        dispatcher += ClearCacheReducer(cache, reduxStore)
        dispatcher += ReloadApiTokensReducer(safeStore)
        dispatcher += SuccessfulHealthCheckReducer()
        dispatcher += ResetPasswordReducer(vaultApiClient)
        dispatcher += ImportKeyBackupReducer(repository, safeStore, vaultApiClient)
        dispatcher += UpdateTransactionMemoReducer(vaultApiClient)
        dispatcher += RecoveryQuestionsHealthCheckReducer(vaultApiClient)
        dispatcher += TransactionsReducer(vaultApiClient, repository)
        dispatcher += UpdateAppCoinReducer()
        dispatcher += DeleteTransactionReducer(vaultApiClient)
        dispatcher += SubAccountReducer(vaultApiClient)
        dispatcher += WalletAccountUpdateReducer(repository, vaultApiClient)
        dispatcher += HealthCheckReducer(vaultApiClient, bitcoinFactory, safeStore, keys)
        dispatcher += RecoveryResetReducer(vaultApiClient, safeStore, bitcoinFactory, repository)
        dispatcher += AppStatusReducer(vaultApiClient)
        dispatcher += HiddenAssetsReducer()
        dispatcher += RepeatBuyOrderReducer(vaultApiClient)
        dispatcher += RecoveryPhotoReducer(vaultApiClient, repository)
        dispatcher += AirGapReducer(vaultApiClient, repository)
        dispatcher += CloudMessagingReducer(repository, CloudMessagingImpl(), vaultApiClient)
        dispatcher += BaseHandoffTokenReducer(vaultApiClient)
        dispatcher += DeviceGroupExpectedLocationsReducer(vaultApiClient)
        // Exports go under the canonical cache directory path plus "/export".
        dispatcher += TransactionHistoryExportReducer(vaultApiClient, "${context.cacheDir.canonicalPath}/export")
        dispatcher += WriteFileReducer()
        dispatcher += UpdateUserPreferencesReducer(vaultApiClient)
        dispatcher += TwoFAReducer(vaultApiClient)
        dispatcher += HWWTwoFAReducer(vaultApiClient)
        dispatcher += UserCommunicationPreferencesReducer(vaultApiClient)
        dispatcher += DeleteAccountReducer(vaultApiClient, safeStore)
        dispatcher += RequestAddressReducer(vaultApiClient)
        // The "mainnet" client is passed first and the "testnet" client second.
        dispatcher += EthereumSignatureReducer(etherscanClient, ethereumRPCClient, vaultApiClient, safeStore)
        dispatcher += EthShieldReducer(vaultApiClient)
        // Gets the shared keys object, as HealthCheckReducer does.
        dispatcher += MobileKeyReducer(vaultApiClient, repository, safeStore, keys)
        dispatcher += TransactionBroadcastReducer(vaultApiClient)

        // fire load action
        dispatcher.dispatch(LightAppLoadAction(networkConnectivity.isConnected))
    }

    /**
     * LoggerCompanion supplies the `logger` used in init.
     */
    companion object : LoggerCompanion(ProductionDependencySupplier::class) {
        /** The hosts are settings (Java system properties) that default to the production hosts. */
        private fun setting(name: String, default: String) = System.getProperty(name) ?: default
    }
}
