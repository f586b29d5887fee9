/*
 * Defines the app's immutable Redux state snapshot and the top-level dependency holders needed to
 * wrap that state in a ReduxComposite. The state class carries user, device, wallet, pricing,
 * purchase and fee data, and derives group ids from its device group list on every read. The
 * composite() extension combines the current state with the five holders, so those holders must
 * all be assigned before it returns anything other than null.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.DataStore
import casa.keys.vault.Keys
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.basicMultisig
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.ethBasic
import casa.keys.vault.ethShield
import casa.keys.vault.keyShield
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.sendwyre.DebitCardInfo
import casa.keys.vault.model.sendwyre.SendWyreAccount
import casa.keys.vault.model.sendwyre.SendWyreAccountLimits
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.model.sendwyre.SendWyreLimits
import casa.keys.vault.phoneDeviceGroup
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.ReduxComposite
import casa.keys.vault.safeLet
import com.beust.klaxon.Json
import java.math.BigInteger
import org.joda.time.DateTime

/**
 * Updates are expected to go through copy(), which passes the old value of every field not given.
 * So copy(appCoinStr = x) keeps the previous testNetSelected rather than recomputing it.
 * testNetSelected's default is evaluated only at construction: it is true when appCoinStr matches
 * TestBitcoin's or TestEthereum's short code, unless a value is passed explicitly. repeatBuyOrders
 * is declared var, so unlike the other fields it can be reassigned on an existing instance.
 */
data class CasaReduxState(val user: User? = null,
                          val userCommerceInfo: UserCommerceInfo? = null,
                          val deviceGroups: List<DeviceGroup>? = null,
                          val walletGroups: List<WalletGroup>? = null,
                          val walletAccounts: List<WalletAccount>? = null,
                          val deviceGroupDevices: Map<String, List<DeviceGroup.Device>>? = null,
                          val transactions: Map<String, List<CasaTx.TxStub>> = emptyMap(),
                          val recoveryHealthChecks: List<RecoveryHealthCheck> = emptyList(),
                          val recoveryDataResets: List<RecoveryDataReset> = emptyList(),
                          val buyBitcoinTxHistory: List<BuyBitcoinTx>? = null,
                          var repeatBuyOrders: List<RepeatBuyOrder> = emptyList(),
                          val bitcoinHistoricalPrices: List<Double>? = null,
                          val bitcoinHistoricalPricesCreatedAt: DateTime? = null,
                          val fiatPrices: Map<FiatCurrency, Map<Coin, Double>> = emptyMap(),
                          val buyBitcoinEnabled: Boolean = true,
                          val walletBalances: Map<String, WalletBalance>? = null,
                          val walletCoins: Map<String, CoinsResponse> = emptyMap(),
                          val apiToken: String? = null,
                          val apiRefreshToken: String? = null,
                          val bioInfo: SendWyreBioInfo? = null,
                          val dontShowBuyBitcoinDebitCardPrompt: Boolean? = null,
                          val debitCardInfo: DebitCardInfo? = null,
                          val internetConnected: Boolean = true,
                          val sendWyreLimits: SendWyreLimits? = null,
                          val sendWyreLimitsCreatedAt: DateTime? = null,
                          val sendWyreAccount: SendWyreAccount? = null,
                          val sendWyreAccountLimits: SendWyreAccountLimits? = null,
                          val sendWyreAccountLimitsCreatedAt: DateTime? = null,
                          val numTimesSuccessfulHealthChecks: Int = 0,
                          val minFeeRate: BigInteger = BigInteger.valueOf(2000),
                          val minFeeRateTestnet: BigInteger = BigInteger.valueOf(2000),
                          val suggestedBtcFeeRate: BigInteger? = null,
                          val feeEstimates: ApplicationStatus.FeeEstimates? = null,
                          val appCoinStr: String = Bitcoin.shortCode,
                          val testNetSelected: Boolean = appCoinStr == TestBitcoin.shortCode || appCoinStr == TestEthereum.shortCode,
                          val tempUnHiddenDeviceGroupId: String? = null
) : ReduxState() {

    // Computed on each read from appCoinStr and falls back to Bitcoin when fromShortCode finds no
    // match. The Klaxon annotation keeps it out of JSON, so only appCoinStr is persisted.
    @Deprecated("the app no longer has a notion of coin select", ReplaceWith("testNetSelected"))
    @Json(ignored = true)
    val appCoin: Coin get() = Coin.fromShortCode(appCoinStr) ?: Bitcoin

    // Like the four getters below, this is recomputed from deviceGroups on every access rather
    // than stored. The safe-call chain yields null both when deviceGroups is null and when the
    // lookup returns null.
    val keyShieldDeviceGroupId: String?
        get() = deviceGroups?.keyShield()?.id

    val ethShieldDeviceGroupId: String?
        get() = deviceGroups?.ethShield()?.id

    val basicMultiSigDeviceGroupId: String?
        get() = deviceGroups?.basicMultisig()?.id

    // Same derivation as keyShieldDeviceGroupId, using the ethBasic lookup; it is null whenever
    // deviceGroups is null.
    val ethBasicMultiSigDeviceGroupId: String?
        get() = deviceGroups?.ethBasic()?.id

    // Same derivation, using the phoneDeviceGroup lookup; it is null whenever deviceGroups is
    // null.
    val phoneDeviceGroupId: String?
        get() = deviceGroups?.phoneDeviceGroup()?.id

}

/**
 * These four holders and parser on the next lines are top-level vars shared by every
 * CasaReduxState. composite() reads them on each call, so it returns null until all five are
 * non-null, whatever order they are assigned in.
 */
var deviceOnlyDataStore: DataStore? = null
var safeStore: SafeStore? = null
var repository: Repository? = null
var keys: Keys? = null
var parser: Parser? = null
var hasLoadedCachedState = false

// Builds the composite only once every dependency has been set; otherwise yields null.
fun CasaReduxState.composite() = safeLet(
    safeStore, repository, keys, deviceOnlyDataStore, parser
) { safeStore: SafeStore,
    repository: Repository,
    keys: Keys,
    deviceOnlyDataStore: DataStore,
    parser: Parser ->
    ReduxComposite(
        appState = this,
        repository = repository,
        safeStore = safeStore,
        keys = keys,
        deviceOnlyDataStore = deviceOnlyDataStore,
        parser = parser
    )
}
