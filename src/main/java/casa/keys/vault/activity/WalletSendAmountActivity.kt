/*
 * Lets the user key in an amount to send from one wallet account, in either crypto or fiat,
 * against a balance handed over in intent extras, then passes that amount in small units to the
 * destination or confirmation screen. Extras are read lazily. The input state lives in an
 * AmountCalculator. Every key handler changes the calculator and then calls updateDisplay, which
 * redraws the amounts, shows or hides the minimum-amount error and enables Continue. When sending
 * is restricted, the calculator is pinned to its maximum and input is ignored. Results from
 * address selection rebuild the calculator with a new maximum, and QR results can go straight to
 * confirmation.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.User
import casa.keys.vault.model.keysetLabelAndTierToTitleRes
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.walletAccountOneToMany
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.toolbox.UserInputParser
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.view.AppButton
import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.UUID
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_CAPTURE_QR
import casa.keys.vault.REQUEST_CONFIRM_SEND
import casa.keys.vault.REQUEST_WALLET_ACCOUNT_FROM_ADDRESS_SELECT

class WalletSendAmountActivity : HorizontalTransitionActivity() {

    /**
     * The balance arrives as a decimal string because intent() stores walletBalance.toString(); a
     * missing extra makes the String cast throw on first access.
     */
    val walletBalance: BigInteger by lazy {
        BigInteger(intent.extras?.get("wallet_balance") as String)
    }

    val walletGroupId: String by lazy {
        intent.extras?.get("wallet_group_id") as String
    }

    val walletAccountId: String by lazy {
        intent.extras?.get("wallet_account_id") as String
    }

    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    val memo: String? by lazy {
        intent.extras?.get("memo") as String?
    }

    /**
     * Going through Double.toString keeps the short decimal form, so 0.1 becomes BigDecimal("0.1")
     * rather than the long binary expansion that BigDecimal(0.1) would give.
     */
    val price: BigDecimal by lazy {
        BigDecimal((intent.extras?.get("price") as Double).toString())
    }

    val coin: Coin by lazy {
        // fromShortCode returns a nullable Coin, so an unrecognised short code throws here on
        // first access.
        Coin.fromShortCode(intent.extras?.get("coin_type") as String)!!
    }

    /**
     * Created once in intent() and forwarded unchanged to every downstream screen, so all attempts
     * launched from this instance carry the same token.
     */
    val idempotencyToken: String by lazy {
        intent.extras?.get("idempotency_token") as String
    }

    val fundingOriginLabel: TextView by lazy {
        findViewById<TextView>(R.id.funding_origin_label)
    }

    val tvAddressCount: TextView by lazy {
        findViewById<TextView>(R.id.tv_address_count)
    }

    // Disabled when the account is past its grace period for another known device group, or when the caller marked it expired
    private val isBehaviorEnabled: Boolean by lazy {
        // Both appState checks must hold: the device group is not the phone's own, and it is known
        // to appState. Otherwise the result depends only on is_expired, which intent() always
        // supplies (default false).
        if (accountExpirationLogic.state() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod &&
            Dispatcher.instance?.appState?.phoneDeviceGroupId != deviceGroupId &&
            Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId) != null
        ) {
            false
        } else {
            !(intent.extras?.get("is_expired") as Boolean)
        }
    }

    /**
     * Only decides which restriction message is shown when isBehaviorEnabled is false.
     */
    private val isDowngrade: Boolean by lazy {
        Dispatcher.instance?.appState?.keyShieldDeviceGroupId == deviceGroupId &&
            Dispatcher.instance?.appState?.user?.tier == User.Tier.Gold
    }

    /**
     * Assigned in onCreate and replaced in onActivityResult whenever the funding addresses change,
     * so any reference must be read again rather than cached.
     */
    lateinit var amountCalculator: AmountCalculator

    @Inject
    lateinit var accountExpirationLogic: AccountExpirationLogic

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    var scannedAddress: String? = null
    var selectedAddresses: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything touches isBehaviorEnabled, because that lazy value reads the
        // injected accountExpirationLogic.
        inject()
        setContentView(R.layout.activity_wallet_send_amount)

        // The label names the unit a tap switches to, which matches the FIAT branch of
        // swapInputType.
        findViewById<AppButton>(R.id.btn_swap_input_type).text = MessageFormat.format(getString(R.string.input_template), coin.shortCode)

        // Falls back to USD when no currency composite is available; the same fallback is repeated
        // wherever the calculator is rebuilt.
        amountCalculator = AmountCalculator(coin, price.toDouble(), walletBalance, fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD)

        updateDisplay()

        findViewById<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        findViewById<AppButton>(R.id.btn_swap_input_type).setOnClickListener(::swapInputType)

        // The listener is attached only when enabled, so in the restricted state tapping the
        // funding origin does nothing.
        if (isBehaviorEnabled) {
            onClick(R.id.funding_origin_container) {
                // 1019: result of the funding address selection
                startActivityForResult(SendFromAddressSelectActivity.intent(this, walletAccountId, coin.shortCode), REQUEST_WALLET_ACCOUNT_FROM_ADDRESS_SELECT)
            }
        }

        // Restricted state: the explanation stays visible because hideAmtTooLowError is a no-op
        // here, and the amount is pinned via max() before redrawing.
        if (!isBehaviorEnabled) {
            findViewById<TextView>(R.id.tv_error_msg).apply {
                visibility = View.VISIBLE
                textResource =
                    when (isDowngrade) {
                        true -> R.string.can_only_send_all_funds_downgraded
                        false -> R.string.can_only_send_all_funds_expired
                    }
            }
            amountCalculator.max()
            updateDisplay()
        }

        // INVISIBLE rather than GONE keeps the button's layout space. The button shows when
        // balances are not hidden, or when this device group is the one temporarily unhidden.
        findViewById<Button>(R.id.btn_send_max).apply {
            setOnClickListener(::onSendMax)
            val canViewFunds =
                Dispatcher.balanceComposite?.balancesAreHidden() != true ||
                    Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId == deviceGroupId
            visibility = if (canViewFunds) View.VISIBLE else View.INVISIBLE
        }

        findViewById<AppButton>(R.id.btn_continue).setOnClickListener(::onContinue)

        // Each digit key stores its value in its tag, which numTyped reads back, so the label and
        // the value come from the same map entry.
        mapOf(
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
        ).forEach { (resId, number) ->
            findViewById<TextView>(resId).also {
                it.setOnClickListener(::numTyped)
                it.tag = number
                it.text = number.toString()
            }
        }

        // Uses the default locale's decimal separator, for example "," in many European locales.
        // The cast assumes the default NumberFormat is a DecimalFormat.
        findViewById<TextView>(R.id.btn_wallet_send_dot).also {
            val format = NumberFormat.getInstance() as DecimalFormat
            val symbols = format.decimalFormatSymbols
            val defaultSeparator = symbols.decimalSeparator
            it.text = defaultSeparator.toString()
            it.setOnClickListener {
                if (isBehaviorEnabled) {
                    amountCalculator.appendDecimalSeparator()
                    updateDisplay()
                }
            }
        }

        findViewById<View>(R.id.btn_wallet_send_delete).apply {
            setOnClickListener {
                if (isBehaviorEnabled) {
                    amountCalculator.delete()
                    updateDisplay()
                }
            }
        }

        if (isBehaviorEnabled) {
            onClick(R.id.btn_scan) {
                // 1003: result of the QR scan
                horizStartActivityForResult(Intent(this, QrCaptureActivity::class.java), REQUEST_CODE_CAPTURE_QR)
            }
        } else {
            findViewById<View>(R.id.btn_scan).visibility = View.INVISIBLE
        }

        // Runs only when both the account lookup and the user are non-null. Label forms: "device,
        // collection label" when the account's collection has a label; "device, Primary" when the
        // wallet group has collections but none applies here; otherwise the device label alone.
        safeLet(
            Dispatcher.instance?.appState?.walletAccountOneToMany(walletAccountId),
            Dispatcher.instance?.appState?.user
        ) { (walletAccount, walletGroup, deviceGroup, walletAccountCollection), user ->
            val deviceLabel = deviceGroup.displayLabel ?: getString(keysetLabelAndTierToTitleRes(deviceGroup.label, user.tier))
            fundingOriginLabel.text = when {
                walletAccountCollection?.label != null -> "$deviceLabel, ${walletAccountCollection.label}"
                walletGroup.walletAccountCollections.isNotEmpty() -> "$deviceLabel, ${getString(R.string.primary_titlecase)}"
                else -> deviceLabel
            }
        }

        // An empty address is ignored. A non-empty one becomes scannedAddress, so Continue skips
        // the destination screen and goes straight to confirmation.
        intent.getStringExtra("address")?.also {
            if (it.isNotEmpty()) {
                scannedAddress = it
                Toast.makeText(this, getString(R.string.scanned_address_template, it), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including each return from the screens this activity starts.
        idempotencyCheck()
    }

    /**
     * The calculator toggles and reports the new display type. The button is relabelled with the
     * opposite unit: the coin code when showing fiat, the fiat currency when showing crypto.
     */
    private fun swapInputType(view: View) {
        val newDisplayType = amountCalculator.swap()
        updateDisplay()
        (view as TextView).apply {
            when (newDisplayType) {
                AmountCalculator.DisplayType.FIAT -> text = MessageFormat.format(getString(R.string.input_template), coin.shortCode)
                AmountCalculator.DisplayType.CRYPTO -> text = MessageFormat.format(getString(R.string.input_template), Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD)
            }
        }
    }

    private fun numTyped(view: View) {
        if (isBehaviorEnabled) {
            // The tag is the Int set in onCreate's digit map; input is dropped entirely in the
            // restricted state.
            amountCalculator.appendDigit(view.tag as Int)
            updateDisplay()
        }
    }

    private fun onSendMax(view: View) {
        if (isBehaviorEnabled) {
            amountCalculator.max()
            updateDisplay()
        }
    }

    /**
     * Recomputed from the calculator after every change, so it must be called after any mutation
     * or replacement of amountCalculator.
     */
    private fun updateDisplay() {
        findViewById<TextView>(R.id.top_amount).text = amountCalculator.topAmount
        findViewById<TextView>(R.id.top_amount_left_label).text = amountCalculator.topAmountLeftLabel
        findViewById<TextView>(R.id.top_amount_right_label).text = amountCalculator.topAmountRightLabel
        findViewById<TextView>(R.id.bottom_amount).text = amountCalculator.bottomAmount

        val amountIsValid = amountCalculator.amtIsValid()
        // Continue follows only amtIsValid; the too-low error below is purely informational.
        findViewById<AppButton>(R.id.btn_continue).isEnabled = amountIsValid

        val smallUnits = amountCalculator.toSmallUnits()
        // The error appears only when the wallet could reach the minimum and some amount is
        // entered. For example, with a balance above MIN_CRYPTO_AMT and 1 small unit entered, the
        // error shows; with 0 entered, it is hidden. The check uses walletBalance even after
        // address selection has changed the calculator's maximum.
        if (BigDecimal(walletBalance) > AmountCalculator.MIN_CRYPTO_AMT && smallUnits != BigInteger.ZERO) {
            // toBigInteger drops any fractional part of the minimum before comparing small units.
            if (smallUnits < AmountCalculator.MIN_CRYPTO_AMT.toBigInteger()) {
                showAmtTooLowError()
            } else {
                hideAmtTooLowError()
            }
        } else {
            hideAmtTooLowError()
        }

        // Fiat amounts take the currency prefix (or "$" when there is none) with no suffix. Crypto
        // amounts take " <short code>" as a suffix, so the available text reads like "$12.50" or
        // "0.5 <code>".
        val (prefix, suffix) = when (amountCalculator.displayType()) {
            AmountCalculator.DisplayType.FIAT -> (Dispatcher.currencyComposite?.currentCurrency()?.prefix ?: "$") to ""
            AmountCalculator.DisplayType.CRYPTO -> "" to " ${coin.shortCode}"
        }

        // Uses the same visibility rule as the send-max button in onCreate.
        findViewById<TextView>(R.id.tv_available).apply {
            val canViewFunds =
                Dispatcher.balanceComposite?.balancesAreHidden() != true ||
                    Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId == deviceGroupId
            this.visibility = if (canViewFunds) View.VISIBLE else View.INVISIBLE
            text = getString(R.string.available_template, prefix + amountCalculator.formattedMaxAmount() + suffix)
        }
    }

    private fun hideAmtTooLowError() {
        // Gated so the restriction message set in onCreate is not hidden.
        if (isBehaviorEnabled) {
            findViewById<TextView>(R.id.tv_error_msg).visibility = View.INVISIBLE
        }
    }

    /**
     * Not gated: in the restricted state this replaces the restriction text with the too-low text.
     */
    private fun showAmtTooLowError() {
        findViewById<TextView>(R.id.tv_error_msg).apply {
            visibility = View.VISIBLE
            textResource = R.string.input_amount_too_low
        }
    }

    private fun onContinue(view: View) {
        // A pending scanned or passed-in address skips destination entry. This screen is started
        // without a request code, so returning from it does not clear scannedAddress.
        if (scannedAddress != null) {
            horizStartActivity(
                WalletSendConfirmationActivity.intent(
                    this,
                    coin.shortCode,
                    amountCalculator.toSmallUnits(),
                    scannedAddress!!,
                    deviceGroupId,
                    walletGroupId,
                    walletAccountId,
                    selectedAddresses,
                    idempotencyToken,
                    memo
                )
            )
        } else {
            horizStartActivity(
                WalletSendDestinationActivity.intent(
                    this,
                    coin.shortCode,
                    amountCalculator.toSmallUnits(),
                    deviceGroupId,
                    walletGroupId,
                    walletAccountId,
                    selectedAddresses,
                    idempotencyToken,
                    memo
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled selection matches no branch and falls through to super.
        if (requestCode == REQUEST_WALLET_ACCOUNT_FROM_ADDRESS_SELECT && resultCode == Activity.RESULT_OK) {
            // orEmpty makes the list non-null, so afterwards selectedAddresses is an empty list
            // rather than null.
            selectedAddresses = data?.getStringArrayExtra("selected_addresses")?.toList()
                .orEmpty()
            // The entered amount and the max flag are captured before the calculator is replaced,
            // then restored so the new maximum does not wipe the input.
            val existingDisplayAmount = amountCalculator.topAmount
            val selectedAll = amountCalculator.isMax
            selectedAddresses?.takeIf { it.isNotEmpty() }?.also {
                tvAddressCount.text = "${it.size}"
                tvAddressCount.visibility = View.VISIBLE
                // "total" is the maximum spendable from the chosen addresses as a decimal string.
                // Without it, the wallet balance is used as the maximum and the inconsistency is
                // logged.
                val addressMax = data?.getStringExtra("total")?.let { BigInteger(it) }
                if (addressMax != null) {
                    // The current display type is passed in so the rebuilt calculator keeps
                    // showing the same unit.
                    amountCalculator = AmountCalculator(coin, price.toDouble(), addressMax, amountCalculator.displayType(), fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD)
                } else {
                    logger.error("no max total but there were selected addresses")
                    amountCalculator = AmountCalculator(coin, price.toDouble(), walletBalance, amountCalculator.displayType(), fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD)
                }
            } ?: run {
                // An empty selection hides the count and restores the whole wallet balance as the
                // maximum.
                tvAddressCount.visibility = View.GONE
                amountCalculator = AmountCalculator(coin, price.toDouble(), walletBalance, amountCalculator.displayType(), fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD)
            }
            amountCalculator.topAmount = existingDisplayAmount
            amountCalculator.isMax = selectedAll
            updateDisplay()
            findViewById<AppButton>(R.id.btn_continue).isEnabled = amountCalculator.amtIsValid()
        } else if (requestCode == REQUEST_CODE_CAPTURE_QR && resultCode == Activity.RESULT_OK) {
            handleQrScan(data)
        } else if (requestCode == REQUEST_CONFIRM_SEND) {
            // Returned from the confirmation screen started after a scan
            scannedAddress = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Branch order matters. Wrong chain is rejected first. A requested amount above maxCrypto is
     * refused. A requested amount otherwise goes straight to confirmation. Without one, a valid
     * typed amount is used. Otherwise the address is stored for Continue.
     */
    private fun handleQrScan(data: Intent?) {
        data?.extras?.getString("SCAN_RESULT")?.also { scannedStr ->
            logger.debug("scanned str: $scannedStr")

            // Any text UserInputParser cannot parse yields null.
            val invoice = UserInputParser.parse(scannedStr)
            val amtFromRequest = invoice?.amount
            when {
                // Yields null so the trailing run block reports the unusable string. Every other
                // branch ends in a Unit-returning call, so that block runs only for this case.
                invoice == null -> null
                invoice.coin != coin -> {
                    Toast.makeText(this, R.string.scanned_str_wrong_chain, Toast.LENGTH_SHORT).show()
                }
                amtFromRequest != null && amtFromRequest > amountCalculator.maxCrypto -> {
                    Toast.makeText(this, R.string.scanned_amt_is_more_than_balance, Toast.LENGTH_SHORT).show()
                }
                amtFromRequest != null -> {
                    // Started with REQUEST_CONFIRM_SEND so onActivityResult clears scannedAddress
                    // on return.
                    horizStartActivityForResult(
                        WalletSendConfirmationActivity.intent(
                            this,
                            coin.shortCode,
                            amtFromRequest,
                            invoice.address,
                            deviceGroupId,
                            walletGroupId,
                            walletAccountId,
                            selectedAddresses,
                            idempotencyToken,
                            memo
                        ),
                        REQUEST_CONFIRM_SEND
                    )
                }
                amountCalculator.amtIsValid() -> {
                    horizStartActivityForResult(
                        WalletSendConfirmationActivity.intent(
                            this,
                            coin.shortCode,
                            amountCalculator.toSmallUnits(),
                            invoice.address,
                            deviceGroupId,
                            walletGroupId,
                            walletAccountId,
                            selectedAddresses,
                            idempotencyToken,
                            memo
                        ),
                        REQUEST_CONFIRM_SEND
                    )
                }
                else -> {
                    // Only reached when the scan had no amount and the typed amount is not valid.
                    // The next Continue then goes straight to confirmation.
                    scannedAddress = invoice.address
                    Toast.makeText(this, getString(R.string.scanned_address_template, scannedAddress), Toast.LENGTH_SHORT).show()
                }
            } ?: run {
                logger.error("could not use: $scannedStr")
                Toast.makeText(this, MessageFormat.format(getString(R.string.could_not_use_found_string), scannedStr), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances.
         */
        val logger: Logger = LoggerFactory.getLogger(WalletSendAmountActivity::class.java)
        val onFailure = { failure: Exception -> logger.error(failure.message, failure) }

        /**
         * Every call creates a fresh idempotency token. The balance is stored as a string and
         * parsed back by walletBalance. SINGLE_TOP means an instance already at the top of the
         * task is reused instead of a second one being created.
         */
        fun intent(
            context: Context,
            walletBalance: BigInteger,
            deviceGroupId: String,
            walletGroupId: String,
            walletAccountId: String,
            price: Double,
            coinShortCode: String,
            isExpired: Boolean = false,
            memo: String? = null,
            destinationAddress: String? = null
        ): Intent {
            return context.intentFor<WalletSendAmountActivity>(
                "wallet_balance" to walletBalance.toString(),
                "wallet_group_id" to walletGroupId,
                "device_group_id" to deviceGroupId,
                "wallet_account_id" to walletAccountId,
                "price" to price,
                "coin_type" to coinShortCode,
                "idempotency_token" to UUID.randomUUID().toString(),
                "is_expired" to isExpired,
                "memo" to memo,
                "address" to destinationAddress
            ).apply { flags = flags or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        }
    }
}
