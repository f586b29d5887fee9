/*
 * Shows, for one device group whose label equals this view's tag, either a balance summary or a
 * call-to-action button chosen by the group's status. Construction inflates the child layout,
 * binds its views, wires the click listeners and renders once. render reads the keyset composite
 * and app state from the Dispatcher, then hands off to showOk for balances or to showCta, which
 * resolves string resources for showCtaButton. After each recognised status, render stores the
 * device group state in both buttons' tags, and their click handlers read it back to route through
 * KeysetViewRouter.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.annotation.StringRes
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.getColor
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.getTitleCaseStringRes
import casa.keys.vault.util.inflateChild
import casa.keys.vault.safeLet
import org.jetbrains.anko.textResource

/**
 * The tag must hold a device group label for render to find anything; if no group's label matches,
 * render changes no views and leaves the button tags as they were.
 */
class AssetCtaLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built only when the hosting context is a ReduxBaseActivity; when it is null the button
     * handlers have no router to call.
     */
    private val keysetViewRouter: KeysetViewRouter?
    private val balanceContainer: ViewGroup
    /**
     * Both buttons carry the current DeviceGroupState in their tag, written at the end of render
     * and cast back in the click handlers.
     */
    private val ctaButton: Button
    private val secondaryButton: Button
    private val tvCtaButtonDescription: TextView
    private val tvBtcBalance: TextView
    private val tvFiatBalance: TextView
    private val ivChevron: ImageView
    private val tvAssetsHidden: TextView
    private val ivStatusDot: ImageView
    private val btcFlipper: ViewFlipper

    init {
        // Inflation has to come first, because every findViewById below searches the hierarchy it
        // creates.
        inflateChild(R.layout.custom_asset_cta)

        keysetViewRouter = if (context is ReduxBaseActivity) {
            KeysetViewRouter(context)
        } else {
            null
        }

        balanceContainer = findViewById(R.id.vg_balance_container)
        ctaButton = findViewById(R.id.btn_cta)
        secondaryButton = findViewById(R.id.btn_secondary)
        tvCtaButtonDescription = findViewById(R.id.tv_cta_btn_description)
        // These three are looked up inside the balance container, so toggling the container's
        // visibility shows or hides all of them together.
        tvBtcBalance = balanceContainer.findViewById(R.id.tv_balance)
        tvFiatBalance = balanceContainer.findViewById(R.id.tv_fiat_amt)
        ivChevron = balanceContainer.findViewById(R.id.iv_chevron)
        tvAssetsHidden = findViewById(R.id.tv_assets_hidden)
        ivStatusDot = findViewById(R.id.iv_dot)
        btcFlipper = findViewById(R.id.btc_flipper)

        // Area taps only take effect while the view is enabled: showOk enables it and
        // showCtaButton disables it, so taps on a CTA state do not open assets.
        setOnClickListener {
            onAreaClick(context)
        }

        ctaButton.setOnClickListener { button ->

            val deviceGroupState = button.tag as? DeviceGroupState
            // The user is read when the button is tapped, not at render time, so it reflects the
            // latest app state.
            val currentUser = Dispatcher.instance?.appState?.user

            safeLet(keysetViewRouter, deviceGroupState, currentUser) { router, dvg, user ->
                router.onCtaSelected(deviceGroupState = dvg, user = user)
            }
        }

        secondaryButton.setOnClickListener {
            val deviceGroupState = it.tag as? DeviceGroupState
            safeLet(keysetViewRouter, deviceGroupState) { router, dvg ->
                router.onSecondaryCtaSelect(deviceGroupState = dvg)
            }
        }

        render()
    }

    override fun render() {

        // The tag is compared with equals against each label, so a non-String tag never matches
        // and nothing below runs.
        val dvgState = Dispatcher.keysetComposite
            ?.deviceGroupStates()?.find { s -> s.deviceGroup.label == tag }

        safeLet(dvgState, Dispatcher.instance?.appState) { dvg, appState ->

            val user = appState.user
            val tier = user?.tier
            // Localized tier name, used only in the KeysetAccessExpired renewal text; null when
            // there is no user or tier.
            val userKeysetLimitString = tier?.let { context?.getString(it.getTitleCaseStringRes()) }

            when (dvg.status) {

                DeviceGroupStatus.UnRestricted.KeyMissing -> {
                    showOk(appState, dvg)
                }

                DeviceGroupStatus.UnRestricted.OK -> {
                    val balanceComposite = Dispatcher.balanceComposite
                    // A null balance composite skips this branch and shows balances. For example,
                    // a Silver user whose group has no received transaction gets a deposit CTA
                    // with a buy button, and any other tier sees the balance.
                    if (balanceComposite != null && !balanceComposite.deviceGroupHasReceivedTx(dvg.deviceGroup.id)) {

                        val currentTier = Dispatcher.instance?.appState?.user?.tier
                        if (currentTier == User.Tier.Silver) {
                            showCta(
                                textRes = R.string.deposit_bitcoin,
                                descRes = null,
                                secondaryButtonTextRes = R.string.buy_bitcoin_titlecase
                            )
                        } else {
                            showOk(appState, dvg)
                        }
                    } else {
                        showOk(appState, dvg)
                    }
                }

                DeviceGroupStatus.Restricted -> {
                    showCta(R.string.upgrade_your_security)
                }

                DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
                    // Labels are matched literally. A Phone group gets wallet-setup text for
                    // Silver users and single-key text otherwise, and any other unknown label
                    // falls through to the key shield text.
                    when (dvg.deviceGroup.label) {
                        "Basic Multisig" -> showCta(R.string.begin_basic_multi)
                        "Phone" -> if (tier == User.Tier.Silver) {
                            showCta(R.string.begin_wallet_setup_titlecase)
                        } else {
                            showCta(R.string.begin_single_key_setup)
                        }
                        else -> showCta(R.string.begin_key_shield_setup)
                    }
                }

                DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
                    showOk(appState, dvg)
                }

                DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete -> {
                    // Every label except "Basic Multisig" gets the key shield continuation text.
                    when (dvg.deviceGroup.label) {
                        "Basic Multisig" -> showCta(R.string.continue_basic_multisig)
                        else -> showCta(R.string.continue_key_shield_setup)
                    }
                }

                DeviceGroupStatus.UnRestricted.TransferRequired -> {
                    showCta(R.string.funds_transfer_required)
                }

                DeviceGroupStatus.UnRestricted.Hideable -> {
                    showCta(textRes = R.string.hide_basic_multisig,
                            descRes = R.string.looks_like_you_ve_transferred_all_your_funds_out_of_basic_multisig_ready_to_hide_this_keyset,
                            secondaryButtonTextRes = null)
                }

                DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> {
                    // Silver and Gold keep the balance view. Every other tier, including a null
                    // tier, gets a renewal button whose text has the tier name filled in.
                    when (tier) {
                        User.Tier.Silver,
                        User.Tier.Gold -> showOk(appState, dvg)
                        else -> {
                            showCtaButton(context?.getString(R.string.renew_casa_tier_template, userKeysetLimitString)
                                ?: "")
                        }
                    }
                }

                else -> {}
            }

            // Tags are set for every status, including ones that fall into the empty else branch
            // and leave the views as they were.
            ctaButton.tag = dvg
            secondaryButton.tag = dvg
        }
    }

    private fun showOk(appState: CasaReduxState, deviceGroupState: DeviceGroupState) {

        // Re-enabling the view turns the area click back on after a CTA state disabled it.
        isEnabled = true

        val assetsHidden = appState.composite()
            ?.deviceStatusComposite?.assetsHidden() ?: false

        ivStatusDot.visibility = View.INVISIBLE
        balanceContainer.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the CTA button's space in the layout, so the area does
        // not shift between states.
        ctaButton.visibility = View.INVISIBLE
        secondaryButton.visibility = View.GONE
        tvCtaButtonDescription.visibility = View.GONE

        // When assets are hidden the method stops here, leaving the balance text and opacity from
        // any earlier render untouched.
        if (assetsHidden) {
            tvBtcBalance.visibility = View.INVISIBLE
            tvFiatBalance.visibility = View.INVISIBLE
            tvAssetsHidden.textResource = if (appState.appCoin == Bitcoin) {
                R.string.view_bitcoin_assets_titlecase
            } else {
                R.string.view_testnet_assets_titlecase
            }
            tvAssetsHidden.visibility = View.VISIBLE
            return
        } else {
            tvBtcBalance.visibility = View.VISIBLE
            tvFiatBalance.visibility = View.VISIBLE
            tvAssetsHidden.visibility = View.INVISIBLE
        }

        // If no wallet group matches the app coin's short code, the method returns with the
        // balance views visible but still holding their previous text and opacity.
        val wallet = deviceGroupState.deviceGroup.walletGroups.find { walletGroup ->
            walletGroup.coinType == appState.appCoin.shortCode
        } ?: return

        enableBalanceDisplay()

        // A missing balance entry sets the text to null, which clears the field instead of keeping
        // a stale amount.
        val balance = appState.walletBalances?.get(wallet.id)
        tvBtcBalance.text = balance?.let {
            "${CurrencyFormatter.format(it.combinedBalance, appState.appCoin)} ${appState.appCoin.shortCode}"
        }

        // Only Bitcoin shows a fiat conversion; any other app coin shows the testnet label in the
        // fiat slot.
        val fiatLabel: CharSequence? = if (appState.appCoin == Bitcoin) {
            Dispatcher.currencyComposite?.displayBalanceForWallet(wallet.id)
        } else {
            context?.getString(R.string.testnet_enabled_caps)
        }

        tvFiatBalance.text = fiatLabel

        val balanceComposite = Dispatcher.balanceComposite
        val status = balanceComposite?.walletGroupBalanceState(wallet.id)
        // The dot is hidden when the balance composite or its state for this wallet is missing;
        // otherwise it is tinted with the state's color.
        if (status != null) {
            ivStatusDot.visibility = View.VISIBLE
            ivStatusDot.imageTint(status.getColor())
        } else {
            ivStatusDot.visibility = View.GONE
        }
    }

    private fun disableBalanceDisplay() {
        listOf(tvBtcBalance, tvFiatBalance, ivChevron).forEach { it.alpha = 0.3f }
    }

    private fun enableBalanceDisplay() {
        listOf(tvBtcBalance, tvFiatBalance, ivChevron).forEach { it.alpha = 1f }
    }

    /**
     * Optional arguments left null collapse their views to GONE. The balance container goes
     * INVISIBLE so its space stays reserved.
     */
    private fun showCtaButton(text: String, ctaButtonDescription: String? = null, secondaryButtonText: String? = null) {

        enableBalanceDisplay()

        // Disabling the view stops area taps from opening assets while a CTA is shown.
        isEnabled = false

        if (ctaButtonDescription != null) {

            tvCtaButtonDescription.visibility = View.VISIBLE
            tvCtaButtonDescription.text = ctaButtonDescription

        } else {

            tvCtaButtonDescription.visibility = View.GONE
        }

        if (secondaryButtonText != null) {

            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = secondaryButtonText
        } else {

            secondaryButton.visibility = View.GONE
        }

        ctaButton.visibility = View.VISIBLE

        balanceContainer.visibility = View.INVISIBLE

        ctaButton.text = text

        ivStatusDot.visibility = View.INVISIBLE
        tvAssetsHidden.visibility = View.GONE
    }

    /**
     * @param textRes - what the text on the cta is
     * @param descRes - description above the cta
     * @param secondaryButtonTextRes - secondary cta
     */
    private fun showCta(@StringRes textRes: Int, @StringRes descRes: Int? = null, @StringRes secondaryButtonTextRes: Int? = null) {

        // make sure context is available
        val resources = context?.resources ?: return

        // For example, showCta(R.string.upgrade_your_security) resolves only the title, so the
        // description and the secondary button both end up GONE.
        val ctaTitle = resources.getString(textRes)
        val description =
            descRes?.let { resources.getString(it) }
        val secondaryBtnText =
            secondaryButtonTextRes?.let { resources.getString(it) }

        showCtaButton(text = ctaTitle,
                      ctaButtonDescription = description,
                      secondaryButtonText = secondaryBtnText)
    }

    /**
     * The safe cast makes taps do nothing in any host other than MainActivity.
     */
    private fun onAreaClick(context: Context) {
        // transitions to assets view
        (context as? MainActivity)?.transitionToAssets()
    }

    companion object : LoggerCompanion(AssetCtaLayout::class)
}
