/*
 * Keeps the buy-bitcoin screen's Compose state in step with the app's redux state. onCreate
 * registers this view model as a dispatcher observer, copies a one-time snapshot of eligibility
 * flags into uiState, then dispatches the open action. Every later notification reaches update,
 * which calls updateUiState to recompute the ACH status, alert icon and activity badge flags and
 * the current price text. The graph period lives in selectedOption and goes back to one week on
 * pause.
 */
package casa.keys.vault.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner

import casa.keys.vault.BuildConfig
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.action.BuyBitcoinOpenAction
import casa.keys.vault.redux.impl.composite.ACHAccountStatus
import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.redux.impl.composite.formatFiat
import casa.keys.vault.safeLet
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.withAppState

import java.text.DecimalFormat
import java.util.Observable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BuyBitcoinViewModel : BaseReduxViewModel() {

    // region STATE
    private val uiStateHolder = mutableStateOf(BuyScreenUiState())
    /**
     * Writes go through the Compose state holder, so assigning a new copy triggers recomposition;
     * only this class can assign it.
     */
    var uiState: BuyScreenUiState
        get() = uiStateHolder.value
        private set(value) {
            uiStateHolder.value = value
        }
    val pricesList = mutableStateListOf<Double>()
    /**
     * Shows "-" until both a price and a currency are available.
     */
    val currentPriceText = mutableStateOf(DEFAULT_EMPTY_STRING)
    val percentChange = mutableStateOf(0.0)
    val formattedPercent = mutableStateOf(DEFAULT_EMPTY_STRING)

    private var selectedOption = Period.OneWeek
    // endregion

    // region LIFECYCLE
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        dispatcher?.addObserver(this)

        // If there is no app state, uiState keeps its defaults, so buying stays marked as enabled.
        dispatcher?.appState?.let { state ->
            val overLimit = state.composite()?.buyBitcoinComposite?.overDebitCardLimit(BuildConfig.BUY_BITCOIN_MIN_USD, 0.0)

            val isEnabled = state.buyBitcoinEnabled

            // True only when the lookup returns an empty list; a missing composite or keyset gives
            // false.
            val isOkWalletGroupsEmpty = state.composite()?.keysetComposite?.
                getOkWalletGroups(Coin.fromShortCode("BTC")!!)?.isEmpty() == true

            val isWyreAccNull = state.sendWyreAccount == null

            // A null account gives a null status, which also makes this true.
            val isWyreAccStatusNotApproved = state.sendWyreAccount?.status != ACHAccountStatus.Approved.str

            uiState = uiState.copy(
                isBuyBitcoinEnabled = isEnabled,
                overLimit = overLimit,
                isOkWalletGroupsEmpty = isOkWalletGroupsEmpty,
                isWyreAccStatusNotApproved = isWyreAccStatusNotApproved,
                isWyreAccNull = isWyreAccNull
            )
        }
        // Dispatched after the observer is added, so the state change it causes reaches update.
        dispatcher?.dispatch(BuyBitcoinOpenAction())
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        selectedOption = Period.OneWeek
    }
    // endregion

    // region PUBLIC EVENT HANDLERS

    fun selectGraphPeriod(selectedPeriod: Period) {
        selectedOption = selectedPeriod
    }

    override fun updateUiState() = withAppState { state ->
        val buyBitcoinComposite = state.composite()?.buyBitcoinComposite

        val achStatusDigest: ACHStatusDigest? = buyBitcoinComposite?.achStatusDigest()

        // A missing composite counts as not abandoned, so visibility then rests only on the digest
        // being present and not Empty.
        val shouldShowAchStatus = buyBitcoinComposite?.hasAbandonedKycProcess() != true && achStatusDigest != null && achStatusDigest != ACHStatusDigest.Empty

        val shouldShowAlertIcon = achStatusDigest == ACHStatusDigest.AttentionNeeded

        val shouldShowActivityBadge = state.composite()?.buyBitcoinComposite?.hasPendingBitcoinPurchases() == true

        uiState = uiState.copy(
            isAchStatusVisible = shouldShowAchStatus,
            achStatusDigest = achStatusDigest,
            isAchIconVisible = shouldShowAlertIcon,
            isNotificationBadgeVisible = shouldShowActivityBadge
        )

        val price = Dispatcher.currencyComposite?.currentFiatPrice()

        // Runs only when both price and currency are non-null; otherwise the previous text, at
        // first "-", stays.
        safeLet(price, Dispatcher.currencyComposite?.currentCurrency()) { price, fiat ->
            currentPriceText.value = "${fiat.prefix}${formatFiat(price)}"
        }
    }

    // endregion

    // region OBSERVERS
    override fun update(o: Observable?, arg: Any?) {
        updateUiState()
    }
    // endregion

    // region DISPATCHERS
    fun dispatchBuyBitcoinOpenAction() {
        // The flag is cleared in the callback that dispatchAndObserve runs for this action.
        uiState = uiState.copy(isRefreshing = true)
        dispatchAndObserve(BuyBitcoinOpenAction()) {
            uiState = uiState.copy(isRefreshing = false)
        }
    }
    // endregion

    //region SUB-TYPES

    enum class Period(val days: Int) {
        OneWeek(8),
        OneMonth(32),
        OneYear(365),
        All(4000);
    }
    // endregion

    // region COMPANION
    companion object : LoggerCompanion(BuyBitcoinViewModel::class) {
        const val DEFAULT_EMPTY_STRING = "-"
        /**
         * Groups thousands and always shows two decimals, so 1234.5 becomes "1,234.50" with
         * US-style separators.
         */
        val percentFormat = DecimalFormat("###,###,###,##0.00")
    }

    val supervisorJob by lazy {
        SupervisorJob()
    }
    /**
     * Runs on the main thread; the supervisor job keeps one failing child from cancelling the
     * others.
     */
    val coroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }
    // endregion
}
