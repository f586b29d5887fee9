/*
 * Lets the user type a fiat amount on an on-screen keypad, choose a destination wallet group and a
 * funding source (debit card or bank), and then request a card order quote or a bank draft
 * transfer before opening a confirmation screen. onCreate builds the AmountCalculator from the
 * current fiat price, picks a starting wallet group and funding source, and wires the keypad and
 * selector listeners. Each input change calls render, which recomputes the primary button, the
 * labels and the limits switcher from app state and the calculator. The selected wallet group,
 * wallet account and funding source are shared state that render reads and the click handlers
 * change, and a null limitAnimationStart tells the next render to refill the limits switcher.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import casa.keys.vault.BuildConfig
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SendWyreDraftTransferAction
import casa.keys.vault.redux.impl.action.SendWyreOrderRequestAction
import casa.keys.vault.redux.impl.action.UserNeedsVerifiedEmailAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ACHAccountStatus
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.redux.impl.composite.format
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromWalletAccount
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.isSameCalendarDay
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showBuyBitcoinLimits
import casa.keys.vault.ui.showBuyFrequencyBottomSheet
import casa.keys.vault.ui.showBuyMinimum
import casa.keys.vault.ui.showUnsupportedCurrencyPopup
import casa.keys.vault.util.buyBitcoinCoin
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.unknownErrorDialog
import casa.keys.vault.util.withAppState
import casa.keys.vault.view.AppButton
import casa.keys.vault.safeLet
import casa.keys.vault.safeToDouble
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.DecimalFormat
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import org.joda.time.DateTime
import casa.keys.vault.REQUEST_CODE_DEFAULT

/**
 * Buy Bitcoin coin and fiat amount input activity.
 */
class BuyBitcoinAmountActivity : ReduxBaseActivity() {

    /**
     * Assigned in onCreate, so reading it before onCreate throws; holds the typed digits that
     * render reads back through topAmount and fiatAmount.
     */
    lateinit var amountCalculator: AmountCalculator

    /**
     * Read once in onCreate and not refreshed; when true, every recurring frequency is stopped
     * with an error dialog instead of a draft transfer.
     */
    var hasMaximumRepeatBuyOrders = false

    /**
     * Null means the limits switcher has not been filled for the current funding source;
     * startLimitAnimation sets it once both headers are shown, and updateFundingSource clears it
     * when the source changes.
     */
    var limitAnimationStart: DateTime? = null

    @Inject
    lateinit var repository: Repository

    /**
     * Cleared whenever a new wallet group is picked; when non-null it is sent with draft transfers
     * and its collection label is added to the destination text.
     */
    var selectedWalletAccountId: String? = null
    /**
     * Falls back to an empty string, after logging and showing an error dialog, when onCreate
     * finds no usable wallet group.
     */
    var selectedWalletGroupId: String? = null

    /**
     * The lazy lookups run on first access, so they work only after setContentView in onCreate.
     */
    val btnPrimary by lazy { findViewById<AppButton>(casa.keymaster.R.id.btn_primary) }
    val tvSelectedKeyset by lazy { findViewById<AppButton>(R.id.btn_select_destination) }
    val tvSelectedSource by lazy { findViewById<TextView>(R.id.tv_source) }
    val btnSelectSource by lazy { findViewById<Button>(R.id.btn_select_source) }
    val vgOptionContainer by lazy { findViewById<ViewGroup>(R.id.vg_option_container) }
    val vgBankAccountOptionContainer by lazy { findViewById<ViewGroup>(R.id.vg_bank_account_container) }
    val vgDebitCardOptionContainer by lazy { findViewById<ViewGroup>(R.id.vg_debit_card_container) }
    val vMinClickOverlay by lazy { findViewById<View>(R.id.v_min_click_overlay) }

    /**
     * Replaced in onCreate by the default payment method from app state, or BANK when that
     * composite is missing.
     */
    var selectedSource: FundingSource = FundingSource.DEBIT

    /**
     * onCreate stores each digit as its button's tag, and numTyped reads the tag back, so this map
     * is the only place a button's value is defined.
     */
    private val numViewIdsToNum = mapOf(
        R.id.btn_wallet_send_one to 1,
        R.id.btn_wallet_send_two to 2,
        R.id.btn_wallet_send_three to 3,
        R.id.btn_wallet_send_four to 4,
        R.id.btn_wallet_send_five to 5,
        R.id.btn_wallet_send_six to 6,
        R.id.btn_wallet_send_seven to 7,
        R.id.btn_wallet_send_eight to 8,
        R.id.btn_wallet_send_nine to 9,
        R.id.btn_wallet_send_zero to 0
    )

    /**
     * All keypad ids including dot and delete; render disables every one of them while the bank
     * setup prompt is shown.
     */
    private val inputViewsIds = numViewIdsToNum.keys.toMutableList().apply {
        add(R.id.btn_wallet_send_dot)
        add(R.id.btn_wallet_send_delete)
    }

    /**
     * Used as the primary button listener only when bank is chosen without an approved account: an
     * existing SendWyre account opens the status screen, otherwise the info screen opens.
     */
    private val setupBankOnClick = View.OnClickListener {

        val sendWyreAccount = dispatcher.appState?.sendWyreAccount

        if (sendWyreAccount != null)
            startActivity<BuyBitcoinACHStatusActivity>()
        else
            horizStartActivity(intentFor<BuyBitcoinACHInfoActivity>())
    }

    /**
     * The checks run in order and the first hit wins: a non-USD currency shows the unsupported
     * popup and stops, then an amount below the minimum, then an unverified email, and only then
     * the frequency prompt.
     */
    private val buyOnClick = View.OnClickListener {
        val topAmount = amountCalculator.safeTopAmount

        // Only show unsupported currency popup when buying
        val currency = Dispatcher.currencyComposite?.currentCurrency()
        currency?.let { curr ->
            if (curr != FiatCurrency.USD) {
                showUnsupportedCurrencyPopup(this)
                return@OnClickListener
            }
        }

        // Show the minimum notice when the amount is too low,
        // otherwise ask for a verified email before buying
        val showMin = topAmount != null && topAmount.toDouble() < BuildConfig.BUY_BITCOIN_MIN_USD
        // Only an explicit false counts, so a missing user or a null flag skips the email step.
        val showEmail = dispatcher.appState?.user?.verifiedEmail == false
        when {
            showMin -> showBuyMinimum(this)
            showEmail -> {
                // The callback only reports a Finished state as done and navigates nowhere, so the
                // user must tap buy again after verifying.
                actionProgress(UserNeedsVerifiedEmailAction()) { _, action ->
                    action.state is Action.State.Finished
                }
            }
            else -> promptFrequency()
        }
    }

    companion object : LoggerCompanion(BuyBitcoinAmountActivity::class) {
        /**
         * Groups thousands and drops decimals; for example 25000 formats as 25,000 in a locale
         * that groups with commas. Used for bank limit headers.
         */
        val numberFormatter = DecimalFormat("###,###,###,##0")

        /**
         * Stores the bio info as a JSON string under the "bio_info" extra.
         */
        fun intent(context: Context, bioInfo: SendWyreBioInfo): Intent {
            return context.intentFor<BuyBitcoinAmountActivity>(
                "bio_info" to JsonParser.serialize(bioInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any of the lazy view properties are touched, and inject
        // fills repository.
        setContentView(R.layout.activity_buy_bitcoin_amount)
        setStatusBarColor(R.color.gradient_purple_light)
        inject()

        // maxCrypto converts 100000 fiat into the coin's smallest unit: for a price of 50000,
        // 100000 / 50000 = 2.0, written as "2.0", moved 8 places right gives 200000000, and any
        // remaining fraction is truncated. Going through toString keeps BigDecimal from taking on
        // the double's full binary expansion.
        val currencyPrice = Dispatcher.currencyComposite?.currentFiatPrice() ?: 9000.0
        amountCalculator = AmountCalculator(
            coin = Bitcoin,
            price = currencyPrice,
            maxCrypto = (100000.00 / currencyPrice).toString().toBigDecimal().movePointRight(8).toBigInteger(),
            fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
        )

        // With the check flag on, the first wallet group whose coinType matches the buy coin's
        // shortCode is taken; otherwise the first group from getOkWalletGroups.
        selectedWalletGroupId = when (BuildConfig.DISABLE_BUY_BTC_MOBILE_KEY_CHECK) {
            true -> dispatcher.appState?.walletGroups?.firstOrNull {it.coinType == buyBitcoinCoin().shortCode}?.id
            false -> {
                dispatcher.appState?.composite()?.keysetComposite?.getOkWalletGroups(buyBitcoinCoin())?.firstOrNull()?.id
            }
        } ?: run {
            logger.error("could not find a valid walletGroupId")
            unknownErrorDialog()
            ""
        }

        // Missing composites count as not having reached the maximum.
        hasMaximumRepeatBuyOrders = dispatcher.appState?.composite()?.buyBitcoinComposite?.hasMaximumRepeatBuyOrders() ?: false

        // Wiring listener, tag and label from the same map entry keeps each button's label and
        // value in step.
        numViewIdsToNum.forEach { (resId, num) ->
            val tv = findViewById<TextView>(resId)
            tv.setOnClickListener(::numTyped)
            tv.tag = num
            tv.text = num.toString()
        }

        // Delete removes input through the calculator and then redraws.
        findViewById<View>(R.id.btn_wallet_send_delete).apply {
            setOnClickListener {
                amountCalculator.delete()
                render()
            }
        }

        // A fresh bottom sheet is built on every tap; this local vgOptionContainer shadows the
        // activity field and refers to the sheet's own container.
        onClick(R.id.btn_select_destination) {
            val dialogView = layoutInflater.inflate(R.layout.dialog_choose_buy_bitcoin_destination, null)
            val bottomSheetDialog = BottomSheetDialog(this)
            bottomSheetDialog.setContentView(dialogView)
            val vgOptionContainer = dialogView.findViewById<ViewGroup>(R.id.vg_option_container)
            val appState = dispatcher.appState
            // No sheet options are added when app state or its composite is missing, but the empty
            // sheet still opens.
            safeLet(appState, appState?.composite()) { state, composite ->
                // one option per usable wallet group; picking one makes it the destination
                composite.keysetComposite?.getOkWalletGroups(buyBitcoinCoin())?.forEach { walletGroup ->
                    val option = TextView(this)
                    option.text = getBuyACHTitleString(this, state.deviceGroupForWalletGroupId(walletGroup.id))
                    option.setOnClickListener {
                        selectedWalletGroupId = walletGroup.id
                        selectedWalletAccountId = null
                        bottomSheetDialog.dismiss()
                        render()
                    }
                    vgOptionContainer.addView(option)
                }
            }
            bottomSheetDialog.show()
        }

        // Sets only the starting source; later changes come from updateFundingSource.
        withAppState {
            val defaultMethod = it.composite()?.buyBitcoinComposite?.buyBitcoinDefaultPaymentMethod() ?: FundingSource.BANK
            selectedSource = defaultMethod
        }

        // Both option rows go through updateFundingSource, which also hides the overlay they sit
        // in.
        vgBankAccountOptionContainer.setOnClickListener {
            updateFundingSource(FundingSource.BANK)
        }

        vgDebitCardOptionContainer.setOnClickListener {
            updateFundingSource(FundingSource.DEBIT)
        }

        btnSelectSource.setOnClickListener {
            showSourceOverlay()
        }

        vMinClickOverlay.setOnClickListener {
            showBuyMinimum(this)
        }
    }


    /**
     * The choice is saved under "last_chosen_buy_method" even when it is unchanged, but the limits
     * switcher is reset only on a real change, so reselecting the same source does not rebuild its
     * headers.
     */
    private fun updateFundingSource(fundingSource: FundingSource) {
        val changed = fundingSource != selectedSource
        selectedSource = fundingSource
        repository.save("last_chosen_buy_method", fundingSource.name)

        vgOptionContainer.visibility = View.GONE

        if (changed) { limitAnimationStart = null }

        render()
    }

    /**
     * Marks the row for the current source as selected so the open overlay shows which one is
     * active.
     */
    private fun showSourceOverlay() {
        vgOptionContainer.visibility = View.VISIBLE
        vgBankAccountOptionContainer.isSelected = selectedSource == FundingSource.BANK
        vgDebitCardOptionContainer.isSelected = selectedSource == FundingSource.DEBIT
    }

    /**
     * The top amount is parsed as a Double, and together with the wallet group id it is passed
     * through safeLet before the quote path for the current source is chosen.
     */
    private fun goToSingleConfActivity() {
        safeLet(selectedWalletGroupId, amountCalculator.topAmount.safeToDouble()) { selectedWalletGroupId, enteredUsdAmount ->
            when (selectedSource) {
                FundingSource.DEBIT -> doDebitCardOrderQuote(enteredUsdAmount, selectedWalletGroupId)
                FundingSource.BANK -> doBankTransferQuote(enteredUsdAmount, selectedWalletGroupId)
            }
        }
    }

    /**
     * The check uses the flag read in onCreate, so repeat orders created elsewhere while this
     * screen is open are not counted.
     */
    private fun checkRecurringTxLimitAndGoToRecurringConfActivity(buyFrequency: BuyFrequency) {
        if (hasMaximumRepeatBuyOrders) {
            alertDialog(
                title = R.string.error_oops,
                message = R.string.max_repeatbuys_error_msg,
                positiveButtonText = android.R.string.ok,
                onPositiveClick = { },
                image = R.drawable.ic_error_thin_icon
            )
        } else {
            goToRecurringConfActivity(buyFrequency)
        }
    }

    /**
     * A success that carries a transfer opens the recurring confirmation with the chosen
     * frequency, a failure opens the failure screen, and a success without a transfer just ends
     * the progress.
     */
    private fun goToRecurringConfActivity(buyFrequency: BuyFrequency) {
        safeLet(selectedWalletGroupId, amountCalculator.topAmount.safeToDouble()) { selectedWalletGroupId, enteredUsdAmount ->
            actionProgress(
                SendWyreDraftTransferAction(
                    selectedWalletGroupId,
                    enteredUsdAmount,
                    Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD,
                    selectedWalletAccountId
                )
            ) { _, action ->
                val transfer = (action as? SendWyreDraftTransferAction)?.transfer
                if (action.state is Action.State.Finished.Success && transfer != null) {
                    horizStartActivity(BuyBitcoinRecurringConfirmationActivity.intent(this, transfer, selectedWalletGroupId, buyFrequency))
                } else if (action.state is Action.State.Finished.Failure) {
                    startActivity<BuyBitcoinPurchaseFailureActivity>()
                }
                action.state is Action.State.Finished
            }
        }
    }

    /**
     * OneTime leads to a single purchase, and every other frequency goes through the repeat order
     * limit check.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    internal fun promptFrequency() {
        showBuyFrequencyBottomSheet(this) { buyFrequency ->
            when (buyFrequency) {
                null -> TODO()
                BuyFrequency.OneTime ->  goToSingleConfActivity()
                else -> checkRecurringTxLimitAndGoToRecurringConfActivity(buyFrequency)
            }
        }
    }

    /**
     * A card order needs both stored bio info and a current currency; when either is missing, the
     * bio form opens with the amount and wallet group so those details can be collected first.
     */
    private fun doDebitCardOrderQuote(enteredFiatAmount: Double, selectedWalletGroupId: String) {
        val bioInfo = dispatcher.appState?.bioInfo
        val fiatCurrency = Dispatcher.currencyComposite?.currentCurrency()
        when {
            (bioInfo != null && fiatCurrency != null) -> {
                actionProgress(
                    SendWyreOrderRequestAction(enteredFiatAmount, fiatCurrency, bioInfo, selectedWalletGroupId),
                    onUpdate = { _, action ->
                        val shouldFinish = action.state is Action.State.Finished
                        when {
                            (action.state is Action.State.Finished.Success && action is SendWyreOrderRequestAction && action.quote != null) -> {
                                // Opened for a result with REQUEST_CODE_DEFAULT; a success whose
                                // quote is null shows nothing and only ends the progress.
                                horizStartActivityForResult(
                                    BuyBitcoinDetailConfirmationActivity.intent(
                                        this,
                                        bioInfo,
                                        enteredFiatAmount,
                                        action.quote!!,
                                        selectedWalletGroupId
                                    ),
                                    REQUEST_CODE_DEFAULT
                                )
                            }

                            action.state is Action.State.Finished.Failure -> {
                                // Any Throwable in the failure that is not an Exception reaches
                                // the handler as null.
                                commonErrorHandler(
                                    t = (action.state as? Action.State.Finished.Failure)?.e as? Exception,
                                    onDismiss = { }
                                )
                            }
                        }
                        shouldFinish
                    }
                )
            }
            else -> {
                horizStartActivity(
                    BuyBitcoinBioFormActivity.intentForCreate(
                        this,
                        enteredFiatAmount,
                        selectedWalletGroupId
                    )
                )
            }
        }
    }

    /**
     * The amount is sent in the current currency, falling back to USD, and includes the selected
     * wallet account if there is one.
     */
    private fun doBankTransferQuote(enteredUsdAmount: Double, selectedWalletGroupId: String) {
        actionProgress(
            SendWyreDraftTransferAction(
                selectedWalletGroupId,
                enteredUsdAmount,
                Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD,
                selectedWalletAccountId
            ),
            onUpdate = { _, action ->

                when {
                    (action.state is Action.State.Finished.Success && action is SendWyreDraftTransferAction && action.transfer != null) -> {
                        // A success that carries a transfer opens the bank transfer confirmation
                        // screen.
                        horizStartActivity(BuyBitcoinACHConfirmationActivity.intent(this, action.transfer!!, selectedWalletGroupId))
                    }

                    else -> {
                        (action.state as? Action.State.Finished.Failure)?.e?.let { e ->
                            logger.error(e.message, e)
                        }
                        startActivity<BuyBitcoinPurchaseFailureActivity>()
                    }
                }
                action.state is Action.State.Finished
            }
        )
    }

    /**
     * Does nothing when no account limits are stored.
     */
    internal fun showLimitsTooltip() {
        appState?.sendWyreAccountLimits?.let{ limits ->
            showBuyBitcoinLimits(this, limits)
        }
    }

    // Used as the click listener for the number key buttons.
    private fun numTyped(v: View) {
        // The tag was set to an Int in onCreate, so the cast matches the digit on the button's
        // label.
        amountCalculator.appendDigit(v.tag as Int)
        render()
    }

    /**
     * achCtaState is true when bank is selected and there is no SendWyre account or its status is
     * not Approved; for example, bank with a pending account turns the button into the
     * connect-bank prompt and disables the keypad.
     */
    override fun render() = withAppState {
                startLimitAnimation()
                val enteredUsdAmount = amountCalculator.fiatAmount().toDouble()
                val inputUnderMinimum = enteredUsdAmount < BuildConfig.BUY_BITCOIN_MIN_USD
                findViewById<TextView>(R.id.top_amount).text = amountCalculator.topAmount
                findViewById<TextView>(R.id.top_amount_left_label).text = amountCalculator.topAmountLeftLabel
                findViewById<TextView>(R.id.top_amount_right_label).text = amountCalculator.topAmountRightLabel
                val achCtaState = (it.sendWyreAccount != null && it.sendWyreAccount?.status == ACHAccountStatus.Approved.str).not() && (selectedSource == FundingSource.BANK)
                // Only a negative fiat amount fails this check.
                val withinStaticLimitsBuy = safeLet(amountCalculator.fiatAmount()) { fiatAmount ->
                    fiatAmount.signum() >= 0
                } ?: true
                // When the source is not BANK, the amount must not be over the debit card limit; a
                // missing composite makes the null-safe chain yield null, so the check passes.
                val dynamicLimitValidACH = if (selectedSource != FundingSource.BANK) it.composite()?.buyBitcoinComposite?.overDebitCardLimit(BuildConfig.BUY_BITCOIN_MIN_USD, amountCalculator.fiatAmount().toDouble()) == null else true
                // The same pattern for the ACH limit, applied when the source is not DEBIT.
                val dynamicLimitValidCreditCard = if (selectedSource != FundingSource.DEBIT) it.composite()?.buyBitcoinComposite?.overAchLimit(BuildConfig.BUY_BITCOIN_MIN_USD, amountCalculator.fiatAmount().toDouble()) == null else true

                // && binds tighter than ||, so achCtaState alone enables the button even when the
                // amount is empty or below the minimum.
                btnPrimary.isEnabled = amountCalculator.amtIsValid() && withinStaticLimitsBuy && dynamicLimitValidACH && dynamicLimitValidCreditCard && !inputUnderMinimum || achCtaState

                btnPrimary.textResource = if (achCtaState) R.string.connect_bank_account_titlecase else R.string.buy_bitcoin_titlecase
                // The listener is swapped on every render so it always matches the button text
                // chosen just above.
                btnPrimary.setOnClickListener(if (achCtaState) setupBankOnClick else buyOnClick)

                inputViewsIds.forEach { buttonId ->
                    findViewById<View>(buttonId).isEnabled = !achCtaState
                }

                // Only a negative amount opens the tooltip.
                if (!withinStaticLimitsBuy) {
                    showLimitsTooltip()
                }
                val appState = it
                // The destination uses the title of the selected wallet group, and when an account
                // is chosen its collection label is added after a comma.
                val destinationText = getString(
                    R.string.selected_keyset_destination_template,
                    getBuyACHTitleString(this, selectedWalletGroupId?.let { selectedWalletGroupId ->
                        appState.deviceGroupForWalletGroupId(selectedWalletGroupId) })
                ).let { str ->
                    selectedWalletAccountId?.let { selectedWalletAccountId ->
                        appState.walletAccountCollectionFromWalletAccount(selectedWalletAccountId)
                    }?.let { walletAccountCollection ->
                        str + ", ${walletAccountCollection.label}"
                    } ?: str
                }
                tvSelectedKeyset.text = "$destinationText >"

                tvSelectedSource.textResource = when (selectedSource) {
                    FundingSource.DEBIT -> R.string.buy_with_debit_card
                    FundingSource.BANK -> R.string.buy_with_bank_account
                }
                // Below the minimum the overlay is visible, and taps on it show the minimum
                // notice.
                vMinClickOverlay.visibility = if (inputUnderMinimum) View.VISIBLE else View.GONE
            }

    /**
     * Runs only while limitAnimationStart is null. If both headers cannot be built, the switcher
     * is hidden and the field stays null, so each later render tries again.
     */
    private fun startLimitAnimation(){
        withAppState {
            if(this.limitAnimationStart == null){

                val limits = it.composite()?.buyBitcoinComposite?.achLimits()
                val currency = it.composite()?.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
                val includeAch = this.selectedSource == FundingSource.BANK && limits != null
                val includeCC = this.selectedSource == FundingSource.DEBIT && it.sendWyreLimits != null
                // Card limits count only when they have no creation time or isSameCalendarDay is
                // true for it.
                val includeLimitsMarginRemaining = it.sendWyreLimitsCreatedAt == null || it.sendWyreLimitsCreatedAt?.isSameCalendarDay() == true
                val validCreditLimitsToPresent = includeCC && includeLimitsMarginRemaining

                var txWeeklyHeader: String? = null
                var txYearlyHeader: String? = null

                when {
                    validCreditLimitsToPresent -> {
                        txWeeklyHeader = getString(R.string.limits_weekly, currency.format(it.sendWyreLimits!!.weeklyRemaining))
                        txYearlyHeader = getString(R.string.limits_yearly, currency.format(it.sendWyreLimits!!.yearlyRemaining))
                    }
                    includeAch -> {

                        // This shadows the outer check and applies the same rule to the account
                        // limits' creation time.
                        val includeLimitsMarginRemaining = it.sendWyreAccountLimitsCreatedAt == null || it.sendWyreAccountLimitsCreatedAt?.isSameCalendarDay() == true
                        if (includeLimitsMarginRemaining) {
                            // Each header is set only when its limit is non-null, and a single
                            // missing limit hides the switcher.
                            limits!!.weekly?.let { num -> txWeeklyHeader = getString(R.string.limits_weekly, currency.prefix + numberFormatter.format(num)) }
                            limits.yearly?.let { num -> txYearlyHeader = getString(R.string.limits_yearly, currency.prefix + numberFormatter.format(num)) }
                        }

                    }
                }

                val limitsSwitcher = findViewById<TextSwitcher>(R.id.tv_limits_switcher)
                // The switcher is hidden whenever safeLet yields null; the block itself ends with
                // setText, which returns Unit, not null.
                if(safeLet(txWeeklyHeader, txYearlyHeader) { weeklyHeader, yearlyHeader ->
                        // show the weekly limit first, then switch over to the yearly one
                        limitsSwitcher.visibility = View.VISIBLE
                        limitAnimationStart = DateTime.now()
                        // setCurrentText shows the weekly header without animation, and setText
                        // then animates the switch to the yearly one.
                        limitsSwitcher.setCurrentText(weeklyHeader)
                        limitsSwitcher.setText(yearlyHeader)
                    } == null) {
                    // if the limit is invalid, make sure we hide the limits in this case
                    limitsSwitcher.visibility = View.INVISIBLE
                }

            }
        }
    }
}
