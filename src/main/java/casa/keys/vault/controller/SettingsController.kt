/*
 * Builds the settings screen as a Conductor controller and wires every row to app state. State
 * comes from the Dispatcher singleton and from flags in Repository. Row taps become dispatched
 * redux actions, saved flags, dialogs or started activities. onCreateView injects dependencies,
 * caches the logging switch, subscribes to the Dispatcher and calls render. Every later Dispatcher
 * notification calls render again on the live view, resetting visibilities, checked states and
 * click listeners from fresh state. Log export runs a WriteLogsAction with a one-shot observer and
 * then hands the file to an email or share activity. onActivityResult ends logging after a send
 * and finishes the credential-gated two-factor toggle.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import casa.keys.vault.AppController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Parser
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.safeLet
import casa.keys.vault.safeMessage
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.CVSInfoActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.TwoFAConfirmationActivity
import casa.keys.vault.activity.TwoFALinkStartActivity
import casa.keys.vault.activity.UserReferralInfoActivity
import casa.keys.vault.data.ExportableLog
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.DeleteAccountAction
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.redux.impl.action.RetrieveYearlyTransactionsAction
import casa.keys.vault.redux.impl.action.UpdateAppCoinAction
import casa.keys.vault.redux.impl.action.UpdateHWWTwoFAAction
import casa.keys.vault.redux.impl.action.UpdateUserPreferencesAction
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.action.WriteLogsAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.isUSD
import casa.keys.vault.router.UserAccountRouter
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.getConfirmDeviceCredentialIntent
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.getExportableSovLogs
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.getSovLogs
import casa.keys.vault.util.getUriForFilePath
import casa.keys.vault.util.inject
import casa.keys.vault.util.intentToString
import casa.keys.vault.util.io
import casa.keys.vault.util.isNotProd
import casa.keys.vault.util.toPrettyString
import casa.keys.vault.view.SettingsRow
import com.bluelinelabs.conductor.Controller
import com.google.android.material.snackbar.Snackbar
import io.branch.referral.Branch
import java.io.File
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_2FA_CONFIRM
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND_CHOOSE

/**
 * Implements java.util.Observer so the Dispatcher, an Observable judging by addObserver and
 * deleteObserver, can push state changes that trigger a full re-render.
 */
class SettingsController : Controller(), Observer {

    /**
     * Filled by inject(this) in onCreateView, so it is unset until then. It is used as a key-value
     * store whose getBoolean returns null for a key never saved.
     */
    @Inject
    lateinit var repository: Repository

    /**
     * Filled by the same injection as repository.
     */
    @Inject
    lateinit var parser: Parser

    /**
     * Filled by injection; the logout handler uses it to restart the app.
     */
    @Inject
    lateinit var appController: AppController

    /**
     * Cached once per created view. The logging handlers drive it, and resolveShareActivity uses
     * it as the snackbar anchor. Any logging path that runs before onCreateView throws, because
     * the property is lateinit.
     */
    lateinit var loggingSwitch: SwitchCompat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        // attachToRoot is false because Conductor attaches the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.controller_settings, container, false)

        // Injection must come before render, since render reads repository on its first lines.
        inflater.context.inject(this)
        loggingSwitch = view.findViewById<SettingsRow>(R.id.sr_view_logging).switch
        // Subscribing before the first render means any later state change re-renders this view.
        // onDestroyView removes the subscription.
        Dispatcher.instance?.addObserver(this)

        // render takes the view as a parameter because Controller.view is not yet set while
        // onCreateView is still running.
        render(view)

        return view
    }

    /**
     * Runs on creation and on every Dispatcher update. Each setOnClickListener call replaces the
     * previous listener, so repeated renders do not stack handlers. Local values such as user are
     * snapshots of the state at render time, and the click handlers close over them until the next
     * render.
     */
    private fun render(view: View) {
        // Logout happens only when the host is a ReduxBaseActivity. It dispatches LogoutAction,
        // logs out of Branch and then restarts the app through appController.
        view.find<Button>(R.id.btn_logout).setOnClickListener {
            (activity as? ReduxBaseActivity)?.let { reduxActivity ->
                reduxActivity.dispatcher.dispatch(LogoutAction())
                Branch.getInstance().logout()
                appController.invalidateAndRestart()
            }
        }

        view.find<SettingsRow>(R.id.sr_view_send_sov_recov).setOnClickListener { onClickSendSovRecovery() }
        // Read once here and reused by the tier checks below. A null Dispatcher or a null user
        // makes every tier-based row take its non-member branch.
        val user = Dispatcher.instance?.appState?.user
        // A null at any step of this chain yields null, which fails the == true test below, so the
        // row stays hidden.
        val sendSovRecovInfo = Dispatcher.instance
            ?.appState
            ?.composite()
            ?.keysetComposite
            ?.shouldShowSendSovereignRecoveryInfo()
        if (sendSovRecovInfo == true) {
            view.find<View>(R.id.sr_view_send_sov_recov).visibility = View.VISIBLE
        } else {
            view.find<View>(R.id.sr_view_send_sov_recov).visibility = View.GONE
        }

        // Missing app state or composites count as neither expired nor expiring.
        val isExpiredMembership = appState?.composite()?.accountExpirationComposite?.isExpiredMembership() ?: false
        val isExpiringMembership = appState?.composite()?.accountExpirationComposite?.isExpiringMembership() ?: false
        // False when commerce info or its provider is absent.
        val isGooglePlayUser = appState?.userCommerceInfo?.getSubscriberProvider() ==
                UserCommerceInfo.SubscriberProvider.GooglePlay
        view.find<ViewGroup>(R.id.vg_logged_in_container).setOnClickListener {
            (activity as? ReduxBaseActivity)?.let { activity ->
                UserAccountRouter(activity).onSelectManageSubscription()
            }
        }
        // The manage-subscription button appears when the membership is expired or expiring;
        // otherwise it is hidden.
        view.find<View>(R.id.btn_manage_subscription).visibility = if (isExpiredMembership || isExpiringMembership) View.VISIBLE else View.GONE
        // This visibility can be overridden further down: a Silver user who is neither expired,
        // expiring nor on Google Play gets VISIBLE here, then GONE when the referral row is
        // handled.
        view.find<ViewGroup>(R.id.vg_refer_a_friend).visibility = if (!isExpiredMembership && !isExpiringMembership && !isGooglePlayUser) View.VISIBLE else View.GONE
        val localView = view.find<TextView>(R.id.text_version_info)
        // The build-info screen opens only outside production. In production the text is still
        // set, but nothing happens on tap.
        if (isNotProd()) {
            localView.setOnClickListener {
                activity?.startActivity<CVSInfoActivity>()
            }
        }
        localView.text = "3.14.8 - 1236 - 7bf607d1adae5e14020c4b2d98a22a71836b29ec"

        // Tapping the logging row goes through onClickLogging, which asks for confirmation before
        // turning logging on.
        view.find<SettingsRow>(R.id.sr_view_logging)
            .setOnClickListener { onClickLogging() }

        // A missing flag counts as logging off.
        val isLoggingEnabled = repository.getBoolean("logging_enabled") ?: false

        loggingSwitch.setChecked(isLoggingEnabled)
        // Shows exactly one of the two rows, logging or send logs, depending on the flag.
        toggleSendLogsVisibility(isLoggingEnabled)

        val isEnabled = repository.getBoolean("logging_enabled") ?: false
        toggleSendLogsVisibility(isEnabled)
        loggingSwitch.setChecked(isEnabled)

        view.findViewById<View>(R.id.sr_view_send_logs)
            .setOnClickListener { onClickSendLogs() }

        // The lock-screen switch reflects both the saved preference and whether the device has a
        // secure credential.
        val lockscreenToggleEl = view.find<SettingsRow>(R.id.sr_view_lock_screen)
        val switch = lockscreenToggleEl.switch
        // A saved value of null or true means enabled, but only if the device can produce a
        // confirm-credential intent. For example, with the flag never saved and no device lock,
        // the switch starts unchecked. An explicit false always gives unchecked.
        val isLockScreenEnabled = if (repository.getBoolean("enable_lock_screen") != false) {
            activity?.getConfirmDeviceCredentialIntent() != null
        } else {
            false
        }
        switch.setChecked(isLockScreenEnabled)

        lockscreenToggleEl.setOnClickListener {
            val checked = lockscreenToggleEl.switch.isChecked
            // Turning the lock off is always allowed. Turning it on requires a device credential.
            // The handler saves the inverse of the switch state and flips the switch itself.
            if (it.context.getConfirmDeviceCredentialIntent() != null || checked) {
                repository.save("enable_lock_screen", !checked)
                lockscreenToggleEl.switch.setChecked(!checked)
            } else {
                // With no device credential, the user is told that a device lock is needed, and
                // both the flag and the switch stay unchanged.
                val baseActivity = (it.context) as BaseActivity
                baseActivity.alertDialog(
                    "",
                    it.context.getString(R.string.no_lock_msg),
                    android.R.string.ok,
                    {}
                )
            }
        }

        val enableOtpEl = view.find<SettingsRow>(R.id.sr_otp)
        // The one-time-password row is shown only to Keyshield-tier users.
        enableOtpEl.visibility = if (user != null && user.isKeyshieldTier())
            View.VISIBLE
        else View.GONE
        enableOtpEl.switch.setChecked(user?.hasOneTimePasswordCode ?: false)
        enableOtpEl.setOnClickListener {
            // A checked switch means a code exists, so the handler opens the confirmation screen
            // marked for deletion. Otherwise it starts the linking flow. The switch itself is not
            // changed here; it follows user.hasOneTimePasswordCode on the next render.
            if (enableOtpEl.switch.isChecked) {
                activity?.intentFor<TwoFAConfirmationActivity>()
                    ?.putExtra("twofafrom", "twofadelete")
                    ?.let { activity?.horizStartActivityForResult(it, REQUEST_CODE_DEFAULT) }
            } else {
                activity?.intentFor<TwoFALinkStartActivity>()
                    ?.let { activity?.horizStartActivityForResult(it, REQUEST_CODE_DEFAULT) }
            }
        }

        val hwwTwoFAToggle = view.find<SettingsRow>(R.id.sr_2fa)
        // Unlocked means the first device group labelled "Key Shield" has status OK or
        // TransferRequired. If there is no such group, or the state is null, the result is false.
        val isUnlocked = Dispatcher.instance?.appState
            ?.composite()
            ?.keysetComposite
            ?.deviceGroupStates()?.find { it.deviceGroup.label == "Key Shield" }
            ?.status
            ?.let {
                it == DeviceGroupStatus.UnRestricted.OK || it == DeviceGroupStatus.UnRestricted.TransferRequired
            } ?: false
        // When user is null, tier is null and the user is not eligible. Only Platinum and Diamond
        // tiers pass.
        val isTwoFAEligibleUser = user?.tier.let { it == User.Tier.Platinum || it == User.Tier.Diamond }
        val isTwoFAEnabled = user?.twoFactorEnabled ?: false
        hwwTwoFAToggle.switch.setChecked(isTwoFAEnabled)
        // Turning two-factor off, or any change while the key group is unlocked, must pass the
        // device-credential prompt first. Otherwise the handler only shows a warning.
        hwwTwoFAToggle.setOnClickListener {
            if (isUnlocked || hwwTwoFAToggle.switch.isChecked) {
                val mgr = it.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                val intent = mgr.createConfirmDeviceCredentialIntent(null, it.context.getString(R.string.edit_2fa_lock_prompt))
                // A null intent means the device has no secure lock. The toggle then happens
                // immediately, with no prompt.
                if (intent != null) {
                    // Starting from the controller routes the result to this controller's
                    // onActivityResult. That method calls toggleHWWTwoFA only on RESULT_OK.
                    startActivityForResult(intent, REQUEST_2FA_CONFIRM)
                } else { toggleHWWTwoFA(hwwTwoFAToggle.switch) }
            } else {
                (hwwTwoFAToggle.context as? Activity)?.let {
                    it.alertDialog(
                        R.string.two_fa_warning_title,
                        R.string.two_fa_warning_msg,
                        R.string.got_it,
                        {}
                    )
                }
            }
        }
        // The row is shown only to eligible users who already have two-factor enabled, so from a
        // fresh render the visible switch starts checked.
        hwwTwoFAToggle.visibility = if (isTwoFAEligibleUser && isTwoFAEnabled)
            View.VISIBLE else View.GONE

        val hideAssetsEl = view.find<SettingsRow>(R.id.sr_dont_show_balances)
        hideAssetsEl.setOnClickListener {
            val currentState = hideAssetsEl.switch.isChecked
            // Captures the state read at tap time. The switch is flipped and the inverse of that
            // state is saved, so the switch and the flag stay in step.
            val toggleFunc: () -> Unit = {
                hideAssetsEl.switch.toggle()
                repository.save("hide_assets", !currentState)
            }

            // Revealing balances (the switch is currently checked) requires the user's
            // credentials. Hiding them happens immediately.
            if (currentState) {
                val baseActivity = activity as? ReduxBaseActivity
                baseActivity?.let {
                    it.confirmUserCreds(
                        toggleFunc,
                        title = it.getString(R.string.show_assets_prompt_title),
                        subtitle = it.getString(R.string.show_assets_prompt_subtitle),
                        description = it.getString(R.string.show_assets_prompt_description)
                    )
                }
            } else {
                toggleFunc()
            }
        }
        hideAssetsEl.switch.setChecked(repository.getBoolean("hide_assets") == true)
        // Silver users never see the hide-balances row.
        hideAssetsEl.visibility = if (user?.tier == User.Tier.Silver) View.GONE else View.VISIBLE

        // Saves an explicit false on first render, so the != false check below shows the switch
        // unchecked.
        if (repository.getBoolean("clear_cache_on_logout") == null) {
            repository.save("clear_cache_on_logout", false)
        }
        val clearCacheOnLogoutEl = view.find<SettingsRow>(R.id.sr_clear_cache)
        clearCacheOnLogoutEl.setOnClickListener {
            val currentState = clearCacheOnLogoutEl.switch.isChecked
            // Switching clear-on-logout off is immediate. Switching it on needs a Yes in the
            // warning dialog, and only that answer saves the flag and toggles the switch.
            if (currentState) {
                repository.save("clear_cache_on_logout", !currentState)
                clearCacheOnLogoutEl.switch.toggle()
            } else {
                val baseActivity = activity as? BaseActivity
                baseActivity?.let {
                    it.alertDialog(
                        R.string.clear_cache_on_signout_title,
                        R.string.clear_cache_warning,
                        R.string.yes,
                        {
                            repository.save("clear_cache_on_logout", !currentState)
                            clearCacheOnLogoutEl.switch.toggle()
                        },
                        R.string.no,
                        {}
                    )
                }
            }
        }
        clearCacheOnLogoutEl.switch.setChecked(repository.getBoolean("clear_cache_on_logout") != false)

        val showAppUpdatesEl = view.find<SettingsRow>(R.id.sr_show_app_updates)
        // The row's value label shows the app version, greyed out, instead of a currency.
        showAppUpdatesEl.find<TextView>(R.id.tv_currency_value).text = "(3.14.8)"
        showAppUpdatesEl.find<TextView>(R.id.tv_currency_value).setTextColor(
            ContextCompat.getColor(showAppUpdatesEl.context, R.color.grey_3_primary))
        // The cast requires MainActivity as the host.
        showAppUpdatesEl.setOnClickListener {
            (activity as MainActivity).showAppUpdateWebview()
        }

        val taxYearlyCexEl = view.find<SettingsRow>(R.id.sr_download_tax_reporting_csv)
        taxYearlyCexEl.setOnClickListener {
            val mainActivity = activity as MainActivity
            // Declared before the object so the anonymous observer can refer to itself and
            // unregister. This makes it one-shot: the first notification from the action dismisses
            // the progress dialog and detaches it.
            var observer: Observer? = null
            val action = RetrieveYearlyTransactionsAction()

            val progress = showProgress(mainActivity, mainActivity.getString(R.string.exporting))

            observer = object : Observer {
                override fun update(o: Observable?, arg: Any?) {
                    action.deleteObserver(observer)
                    progress.dismiss()
                }
            }
            // Registered before dispatch, so a notification sent during dispatch is not missed.
            action.addObserver(observer)
            mainActivity.dispatcher.dispatch(action)
        }

        val hideBasicMultisigEl = view.find<SettingsRow>(R.id.sr_hide_basic_multisig)
        hideBasicMultisigEl.setOnClickListener {
            // Checked means basic multisig is currently shown (see the setChecked with
            // !hideBasicMultisig below), so a tap on a checked row asks to hide it.
            val checked = hideBasicMultisigEl.switch.isChecked
            val keysetComposite = Dispatcher.keysetComposite
            // Hiding is refused while the basic multisig group still holds a nonzero balance.
            // Showing it again is never blocked.
            if (keysetComposite?.basicMultisigDeviceGroupHasNonzeroBalance() == true &&
                checked
            ) {
                val baseActivity = activity as? BaseActivity
                baseActivity?.let {
                    it.alertDialog(
                        R.string.still_have_funds_basic_multi_title,
                        R.string.still_have_funds_basic_multi_msg,
                        R.string.got_it,
                        {}
                    )
                }
            } else {
                val mainActivity = activity as MainActivity
                // Sends the hide request with value checked, so true means hide from now on. The
                // switch is then flipped to match.
                mainActivity.dispatcher.dispatch(UserDidAction("hide_basic_multisig", checked))
                hideBasicMultisigEl.switch.toggle()
            }
        }

        val keysetCompositeSingleton = Dispatcher.keysetComposite
        val hideBasicMultisig = keysetCompositeSingleton?.shouldHideBasicMultisig() ?: false
        // The switch is inverted relative to the hide flag. With no keyset composite, hide is
        // false and the switch starts checked.
        hideBasicMultisigEl.switch.setChecked(!hideBasicMultisig)
        // Shown only to Keyshield-tier users.
        hideBasicMultisigEl.visibility = if (user?.isKeyshieldTier() == true) View.VISIBLE else View.GONE

        val displayTestnetEl = view.find<SettingsRow>(R.id.sr_display_testnet)
        displayTestnetEl.setOnClickListener {
            val checked = displayTestnetEl.switch.isChecked
            // Checked means testnet is active, so switching it off needs no warning. Switching it
            // on shows the warning unless the user has dismissed it permanently.
            if (checked || repository.getBoolean("dont_show_testnet_setting_warning") == true) {
                doTestnetToggle(checked, displayTestnetEl.switch)
            } else {
                val baseActivity = activity as? BaseActivity
                baseActivity?.let {
                    it.alertDialog(
                        R.string.display_testnet_only_qm,
                        R.string.confirm_testnet_toggle_msg,
                        R.string.ok_caps,
                        {
                            doTestnetToggle(
                                currentState = checked,
                                compat = displayTestnetEl.switch
                            )
                        },
                        R.string.dont_show_this_again,
                        {
                            // Both dialog buttons perform the toggle. This one also saves the flag
                            // that suppresses the warning on later taps.
                            repository.save("dont_show_testnet_setting_warning", true)
                            doTestnetToggle(
                                currentState = checked,
                                compat = displayTestnetEl.switch
                            )
                        }
                    )
                }
            }
        }
        // The switch is on exactly when the active app coin is TestBitcoin. A null state gives
        // false.
        val isTestnetEnabled = Dispatcher.instance
            ?.appState
            ?.appCoin == TestBitcoin
        displayTestnetEl.switch.setChecked(isTestnetEnabled)

        val showDisabledSubaccountsEl = view.find<SettingsRow>(R.id.sr_display_disabled_subaccounts)
        showDisabledSubaccountsEl.setOnClickListener {
            // The switch is toggled first, and its new state is then saved as the preference.
            showDisabledSubaccountsEl.switch.toggle()
            repository.save("should_display_inactive_subaccounts", showDisabledSubaccountsEl.switch.isChecked)
        }
        showDisabledSubaccountsEl.switch.setChecked(repository.getBoolean("should_display_inactive_subaccounts") ?: false)
        // Silver users never see this row.
        if (user?.tier == User.Tier.Silver) {
            showDisabledSubaccountsEl.visibility = View.GONE
        }

        val currencyEl = view.find<ViewGroup>(R.id.sr_currency)
        updateFiatCurrencySelection(view)
        currencyEl.setOnClickListener {
            activity?.let { act ->
                val builder = AlertDialog.Builder(act)
                // Items are FiatCurrency names in enum order, so the tapped index maps back to the
                // same enum entry. getOrNull guards against an index outside the list.
                builder.setTitle(R.string.default_currency_titlecase).setItems(FiatCurrency.values().map { it.name }
                    .toTypedArray()) { _, index ->
                    safeLet(
                        act as? ReduxBaseActivity,
                        FiatCurrency.values().toList().getOrNull(index),
                        appState?.user?.userPreferences
                    ) { activity, currency, prefs ->
                        activity.dispatcher.dispatch(
                            UpdateUserPreferencesAction(prefs.copy(currency = currency.name))
                        )
                        // Refreshes the currency label and the referral subtitle on the view that
                        // was passed in.
                        updateFiatCurrencySelection(view)
                    }
                }
                builder.create().show()
            }
        }

        val referralToggle = view.find<ViewGroup>(R.id.vg_refer_a_friend)
        val user2 = Dispatcher.instance?.appState?.user
        val userTier = user2?.tier
        // Silver users lose the referral row here, whatever the visibility set earlier.
        if (userTier != User.Tier.Silver) {
            referralToggle.setOnClickListener {
                activity?.let { activity ->
                    val options = ActivityOptions.makeCustomAnimation(
                        activity,
                        R.anim.slide_in_bottom,
                        R.anim.fade_out
                    )
                    activity.startActivity(
                        activity.intentFor<UserReferralInfoActivity>(),
                        options.toBundle()
                    )
                }
            }
        } else {
            referralToggle.visibility = View.GONE
        }

        val iapElement = view.find<ViewGroup>(R.id.vg_iap)
        // The in-app purchase row is shown only to Silver users, and the premium upsell only to
        // Gold users.
        iapElement.visibility = if (user?.tier == User.Tier.Silver) View.VISIBLE else View.GONE
        iapElement.setOnClickListener {
            (activity as? ReduxBaseActivity)?.let {
                UserAccountRouter(it).purchaseGoldClick()
            }
        }

        val premiumUpsellEl = view.find<ViewGroup>(R.id.vg_premium_upsell)
        premiumUpsellEl.visibility = when (user?.tier) {
            User.Tier.Gold -> View.VISIBLE
            else -> View.GONE
        }
        premiumUpsellEl.setOnClickListener {
            (activity as? ReduxBaseActivity)?.let {
                UserAccountRouter(it).onSelectSeePlans()
            }
        }

        val deleteAccountEl = view.find<SettingsRow>(R.id.sr_delete_account)
        // Destructive rows are drawn with half-opacity titles.
        deleteAccountEl.title.alpha = 0.5f
        deleteAccountEl.setOnClickListener { clicked ->
            val baseActivity = activity as? BaseActivity
            baseActivity?.let {
                // Runs only after confirmUserCreds succeeds. The dispatch also needs a
                // ReduxBaseActivity host; if the host is only a BaseActivity, nothing is sent.
                val deleteAccountFunc: () -> Unit = {
                    (activity as? ReduxBaseActivity)?.dispatcher?.dispatch(DeleteAccountAction())
                }
                it.confirmUserCreds(
                    deleteAccountFunc,
                    title = clicked.context.getString(R.string.delete_acc_lock_title),
                    subtitle = clicked.context.getString(R.string.delete_acc_lock_subtitle),
                    description = clicked.context.getString(R.string.delete_acc_lock_body)
                )
            }
        }

        val cancelSubEl = view.find<SettingsRow>(R.id.sr_cancel_sub)
        // Cancel is offered only to Gold users whose subscription comes from Google Play. It opens
        // the Play Store account page through the router.
        cancelSubEl.visibility = if (user?.tier == User.Tier.Gold &&
            appState?.userCommerceInfo?.getSubscriberProvider() == UserCommerceInfo.SubscriberProvider.GooglePlay
        ) View.VISIBLE else View.GONE
        cancelSubEl.title.alpha = 0.5f
        cancelSubEl.setOnClickListener {
            (activity as? ReduxBaseActivity)?.let {
                UserAccountRouter(it).openPlaystoreAccount()
            }
        }
    }

    override fun onDestroyView(view: View) {
        // Unsubscribes before the view is torn down, so no Dispatcher update calls render on a
        // destroyed view.
        Dispatcher.instance?.deleteObserver(this)
        super.onDestroyView(view)
    }

    /**
     * performs the toggle via call to update currentAppCoin and updating the visual appearance of the switch
     */
    fun doTestnetToggle(currentState: Boolean, compat: SwitchCompat) {
        // The dispatched value is the new switch state, and the switch is then flipped to match.
        // For example, currentState false dispatches true and leaves the switch checked.
        Dispatcher.instance?.dispatch(UpdateAppCoinAction(!currentState))
        compat.toggle()
    }

    fun updateFiatCurrencySelection(view: View) {
        // With no currency composite, the value label is set to null and shows empty.
        val currency = Dispatcher.currencyComposite?.currentCurrency()
        view.find<ViewGroup>(R.id.sr_currency).find<TextView>(R.id.tv_currency_value).text = currency?.name
        // update the currency label for refer a friend
        val currencyLabel = if (Dispatcher.currencyComposite?.currentCurrency()?.isUSD == false) {
            " ${applicationContext?.getString(R.string.usd_caps)}"
        } else ""
        // Only a currency that is known and not USD gets the usd_caps suffix, with a leading
        // space. A null currency makes null == false false, so the suffix is empty.
        view.find<TextView>(R.id.tv_refer_a_friend_sub_title).text = applicationContext?.getString(
            R.string.give_and_receive_up_to_250,
            currencyLabel
        )
    }

    /**
     * Reads twoFactorEnabled from the current state, not the render snapshot. It dispatches the
     * inverse and sets the switch to that inverse, so a missing user counts as disabled and turns
     * two-factor on.
     */
    private fun toggleHWWTwoFA(twoFASwitch: SwitchCompat) {
        val isTwoFAEnabled = Dispatcher.instance?.appState?.user?.twoFactorEnabled ?: false

        // isTwoFAEnabled is never null, so this block only checks that the host is a
        // ReduxBaseActivity.
        safeLet(isTwoFAEnabled, activity as? ReduxBaseActivity) { enabled, reduxActivity ->
            reduxActivity.dispatcher.dispatch(UpdateHWWTwoFAAction(!enabled))
            twoFASwitch.isChecked = !enabled
        }
    }

    override fun onAttach(view: View) {
        // Re-syncs the send-logs and logging rows with the saved flag each time the view is
        // attached.
        val isEnabled = repository.getBoolean("logging_enabled") ?: false
        toggleSendLogsVisibility(isEnabled)
    }

    private fun onClickSendLogs() {
        // Does nothing when the controller is detached from its activity.
        val activity = activity ?: return
        logger.debug("starting export")
        // All three paths sit under cacheDir/export. The stdout file name gets the current
        // millisecond time, and the output name gets an ISO timestamp with every colon replaced by
        // a hyphen.
        val tempDirPath = activity.cacheDir.absolutePath + File.separator + "export"
        val stdoutFileName = activity.cacheDir.absolutePath +
                File.separator +
                "export" +
                File.separator +
                "vault-android-logs-${System.currentTimeMillis()}.txt"
        val outputFileName = activity.cacheDir.canonicalPath +
                File.separator +
                "export" +
                File.separator +
                "casa-${DateTime.now().toDateTimeISO().toString().replace(":", "-")}.log"

        var observer: Observer? = null

        val mainActivity = activity as MainActivity
        val exportableLog = getExportableSovLogs() as ExportableLog
        // The action writes the logs. Its observer fires after the write, and only then does the
        // output file get shared.
        val action = WriteLogsAction(tempDirPath, stdoutFileName, outputFileName, exportableLog)
        val progress = showProgress(mainActivity, mainActivity.getString(R.string.exporting))

        observer = object : Observer {
            override fun update(o: Observable?, arg: Any?) {
                action.deleteObserver(observer)
                progress.dismiss()
                // Shares as an email with isSendLogs true, so the send result comes back as
                // REQUEST_HELP_EMAIL_SEND and onActivityResult shuts logging down.
                openShareFileActivity(activity, outputFileName, isSendLogs = true)
            }
        }
        action.addObserver(observer)

        mainActivity.dispatcher.dispatch(action)
    }

    /**
     * isEmail picks an email intent with a FileProvider attachment, or a generic share intent. The
     * progress dialog is dismissed on both the success and the failure path.
     */
    internal fun openShareFileActivity(
        activity: Activity,
        outputFilePath: String,
        isEmail: Boolean = true,
        isSendLogs: Boolean = false
    ) {

        val progress = showProgress(activity, activity.getString(R.string.exporting))

        try {
            val intent = if (isEmail) activity.createEmailSendIntentWithTextAttachment(
                outputFilePath = outputFilePath
            ) else activity.createShareIntent(outputFilePath = outputFilePath)
            progress.dismiss()

            // resolveShareActivity catches its own launch failures, so the catch below mainly
            // covers errors while building the intent, such as a file FileProvider cannot map.
            resolveShareActivity(intent, isSendLogs = isSendLogs)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            (activity as? BaseActivity)?.let {
                it.alertDialog(
                    it.getString(R.string.error_sending_logs),
                    it.getString(
                        R.string.error_sending_logs_msg,
                        e.safeMessage
                    ),
                    android.R.string.ok,
                    {}
                )
            }
            progress.dismiss()
            // A failed export also turns logging off and resets the logging UI.
            shutdownLogs()
        }

    }

    private fun resolveShareActivity(launchIntent: Intent, isSendLogs: Boolean) {
        try {
            // Only log sends use REQUEST_HELP_EMAIL_SEND, which makes onActivityResult shut down
            // logging once the email app returns.
            startActivityForResult(
                launchIntent,
                if (isSendLogs) {
                    REQUEST_HELP_EMAIL_SEND
                } else REQUEST_CODE_DEFAULT
            )
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            // Reached when no installed app can handle the intent.
            Snackbar.make(
                loggingSwitch,
                R.string.no_email_client_found,
                Snackbar.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Wraps the encoded text between BEGIN and END marker lines in the email body.
     */
    private fun Activity.createEmailSendIntentWithTextBody(
        base64Str: String
    ): Intent {
        val intent = createEmailSendIntentBase()

        intent.putExtra(Intent.EXTRA_TEXT, "\nBEGIN\n$base64Str\nEND")
        return intent
    }

    private fun fileToBase64Str(outputFile: File): String {
        // Reads the whole file into memory. Base64.DEFAULT breaks the output into lines of at most
        // 76 characters.
        return Base64.encodeToString(outputFile.readBytes(), Base64.DEFAULT)
    }

    private fun Activity.createEmailSendIntentWithTextAttachment(
        outputFilePath: String
    ): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_email_subject))
        intent.type = "vnd.android.cursor.dir/email" // or mailto or text/plain
        // The authority is "<package>.provider". getUriForFile throws IllegalArgumentException for
        // a file outside the provider's configured paths, and openShareFileActivity catches that.
        val contentUri = FileProvider.getUriForFile(
            this,
            "$packageName.provider",
            File(outputFilePath)
        )
        // Lets the receiving email app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Add the attachment by specifying a reference to our custom ContentProvider
        // and the specific file of interest
        logger.debug("contentUri: $contentUri")
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        logger.debug("emailIntent: ${intent.toPrettyString()}")
        return intent
    }

    private fun Activity.createEmailSendIntentBase(): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_email_subject))
        return intent
    }

    private fun Activity.createShareIntent(
        outputFilePath: String
    ): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/*"
        // Uses the same "<package>.provider" authority as the email path, through the
        // getUriForFilePath helper.
        val contentUri = getUriForFilePath(
            "$packageName.provider",
            outputFilePath
        )
        logger.debug("contentUri: $contentUri")
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        return intent
    }

    private fun onClickLogging() {

        // A null or false flag asks for confirmation before turning logging on. A true flag turns
        // logging off immediately, with no prompt.
        if (repository.getBoolean("logging_enabled") != true) {
            val activity = activity
            if (activity != null) {
                val title = activity.getString(R.string.logging_confirm_title)
                val message = activity.getString(R.string.logging_confirm_message)

                activity.alertDialog(
                    title,
                    message,
                    R.string.logging_turn_on,
                    {
                        turnOnLogging()
                    },
                    android.R.string.cancel,
                    {}
                )
            }
        } else {
            // Disables the logger first, then updates the switch, swaps the rows and saves false.
            getSovLogs()?.enabled = false
            loggingSwitch.setChecked(false)
            toggleSendLogsVisibility(false)
            repository.save("logging_enabled", false)

        }
    }

    private fun turnOnLogging() {
        // Saves the flag before enabling the logger, so the stored preference and the logger agree
        // from this point on.
        repository.save("logging_enabled", true)
        getSovLogs()?.enabled = true
        loggingSwitch.setChecked(true)
        toggleSendLogsVisibility(true)
        val baseActivity = activity as? BaseActivity
        baseActivity?.let {
            // The io block writes the debug line; the message names the host activity class.
            io { logger.debug("logging turned on from ${it.javaClass.simpleName}") }
        }
    }

    private fun onClickSendSovRecovery() {
        val activity = activity
        val userId = Dispatcher.instance?.appState?.user?.id
        // Needs both an attached activity and a user id. If either is missing, the tap does
        // nothing.
        safeLet(activity, userId) { act, id ->
            act.alertDialog(
                act.getString(R.string.are_you_sure),
                act.getString(R.string.send_sov_recovery_confirm_message),
                R.string.continue_sending,
                { sendSovRecovery(id) },
                R.string.cancel_camelcase,
                {}
            )
        }
    }

    fun sendSovRecovery(userId: String) {
        // Both callbacks skip their UI when the controller has lost its activity. On failure, the
        // error goes to commonErrorHandler.
        repository.postSovereignRecoveryInfoRequest(
            userId,
            {
                activity?.let { activity ->
                    activity.alertDialog(
                        activity.getString(R.string.success_titlecase),
                        activity.getString(R.string.sov_recov_sent_msg)
                    )
                }
            },
            { activity?.commonErrorHandler(it) }
        )
    }

    private fun toggleSendLogsVisibility(loggingEnabled: Boolean) {
        // Does nothing before the view exists or after it is destroyed. Otherwise it keeps the
        // logging row and the send-logs row mutually exclusive.
        view?.let {
            it.find<View>(R.id.sr_view_send_logs).visibility = if (loggingEnabled) View.VISIBLE else View.GONE
            it.find<View>(R.id.sr_view_logging).visibility = if (loggingEnabled) View.GONE else View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("requestCode: $requestCode resultCode: $resultCode")

        when {
            // Logging stops after any return from the log email, whatever the result code.
            requestCode == REQUEST_HELP_EMAIL_SEND -> {
                shutdownLogs()
            }
            requestCode == REQUEST_HELP_EMAIL_SEND_CHOOSE && resultCode == Activity.RESULT_OK -> {
                activity?.let {
                    if (data != null) {
                        logger.debug("chosen intent: ${data.toPrettyString()}")
                        val contentUri = data.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (contentUri != null) {
                            // Grants the chosen app read access to the attachment before
                            // relaunching its intent. The relaunch uses REQUEST_HELP_EMAIL_SEND so
                            // that its return shuts logging down.
                            it.grantUriPermission(
                                data.component?.packageName,
                                contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                        startActivityForResult(data, REQUEST_HELP_EMAIL_SEND)
                    }
                }
            }
            // A cancelled chooser is only logged. Logging stays on, and nothing is retried.
            requestCode == REQUEST_HELP_EMAIL_SEND_CHOOSE && resultCode == Activity.RESULT_CANCELED -> {
                logger.debug("error? with trying to send")
                val extras = data?.intentToString()
                if (extras == null) {
                    logger.debug("data null")
                }
            }
            // Only a confirmed credential flips two-factor. Cancelling the prompt falls through to
            // super, and the switch is left unchanged.
            requestCode == REQUEST_2FA_CONFIRM && resultCode == Activity.RESULT_OK -> {
                view?.let {
                    toggleHWWTwoFA(it.findViewById<SettingsRow>(R.id.sr_2fa).switch)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun shutdownLogs() {
        // Shuts the logger down, then clears the flag and resets the rows and switch. This needs
        // onCreateView to have run, because loggingSwitch is lateinit.
        getSovLogs()?.shutdown()
        repository.save("logging_enabled", false)
        toggleSendLogsVisibility(false)
        loggingSwitch.setChecked(false)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Dispatcher notifications re-render only while a view exists.
        view?.let {
            render(it)
        }
    }

    companion object {
        /**
         * A single logger shared by every instance of this controller.
         */
        val logger: Logger = LoggerFactory.getLogger(SettingsController::class.java)

        /**
         * Formats dates as two-digit month, two-digit day and four-digit year, separated by
         * slashes.
         */
        val MEDIUM_DATE_FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("MM/dd/yyyy")
    }
}
