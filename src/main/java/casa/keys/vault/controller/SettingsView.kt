/*
 * Builds a settings panel for the main screen and keeps it in sync with app state. The constructor
 * inflates the layout, injects appController, repository and parser, registers with the shared
 * Dispatcher and calls render. render reads the current app state and the Repository's stored
 * flags, sets each row's visibility and switch state, and attaches click handlers. Because update
 * calls render again on each Dispatcher notification, all of this is recomputed as state changes,
 * until onDetachedFromWindow unregisters. Handlers either write a Repository flag and flip their
 * own switch, or dispatch a Redux action behind a progress dialog that a one-shot Observer
 * dismisses. Log export writes files through WriteLogsAction and then hands one to an email or
 * share intent.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import casa.keys.vault.AppController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Parser
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.CVSInfoActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.TwoFAConfirmationActivity
import casa.keys.vault.activity.TwoFALinkStartActivity
import casa.keys.vault.activity.UserReferralInfoActivity
import casa.keys.vault.data.ExportableLog
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.redux.impl.action.RetrieveYearlyTransactionsAction
import casa.keys.vault.redux.impl.action.UpdateAppCoinAction
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.action.WriteLogsAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.FeatureFlagComposite
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.isUSD
import casa.keys.vault.router.UserAccountRouter
import casa.keys.vault.util.appState
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.getSovLogs
import casa.keys.vault.util.getExportableSovLogs
import casa.keys.vault.util.getConfirmDeviceCredentialIntent
import casa.keys.vault.util.getUriForFilePath
import casa.keys.vault.util.inject
import casa.keys.vault.util.isNotProd
import casa.keys.vault.util.shutdownSovLogs
import casa.keys.vault.util.toPrettyString
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.safeLet
import casa.keys.vault.safeMessage
import casa.keys.vault.view.SettingsRow
import com.google.android.material.snackbar.Snackbar
import io.branch.referral.Branch
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_2FA_CONFIRM
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND_LOGS

/**
 * Several handlers cast activity to MainActivity or BaseActivity. The MainActivity casts are
 * unchecked and throw ClassCastException for any other host. The BaseActivity casts use as? and
 * return quietly instead.
 */
class SettingsView(val activity: ReduxBaseActivity, context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs), Observer {

    /**
     * Switch of the logging row. Besides showing the logging state, it is the anchor view for the
     * Snackbar that reports a failed share launch.
     */
    var loggingSwitch: SwitchCompat

    init {
        // Inflation must come first, because every find call below and in render looks up children
        // of this inflated layout.
        RelativeLayout.inflate(context, R.layout.settings_view, this)
        // Injection must run before render, which reads repository at once; touching the lateinit
        // fields earlier would throw UninitializedPropertyAccessException.
        context.inject(this)

        // Assigned before render, because render sets loggingSwitch.isChecked.
        loggingSwitch = find<SettingsRow>(R.id.sr_view_logging).switch
        // Registering makes update, and so render, run on each Dispatcher notification;
        // onDetachedFromWindow removes this registration.
        Dispatcher.instance?.addObserver(this)
        render(this)
    }

    /**
     * render is idempotent over state: it may run many times on the same inflated view. Each run
     * replaces the click listeners and recomputes switches and visibility from the Repository and
     * from the Dispatcher's app state at that moment.
     */
    private fun render(view: View) {
        view.find<View>(R.id.iv_nav_button).setOnClickListener {
            (activity as MainActivity).currentBottomSheet?.dismiss()
        }

        view.find<SettingsRow>(R.id.sr_view_send_sov_recov).setOnClickListener { onClickSendSovRecovery() }

        view.find<Button>(R.id.btn_logout).setOnClickListener {

            // The logout action is dispatched at high priority before the Branch session is
            // cleared and the app controller restarts the app.
            activity.dispatcher.dispatchHighPriority(LogoutAction())

            Branch.getInstance().logout()
            (activity as MainActivity).currentBottomSheet?.dismiss()
            appController.invalidateAndRestart()
        }

        // Snapshot of app state for this render pass. Some handlers below read Dispatcher.instance
        // again at click time instead, so they see newer state than this snapshot.
        val appState = Dispatcher.instance?.appState
        val user = appState?.user
        val shouldShowSovRecoveryInfo = appState?.composite()?.keysetComposite?.shouldShowSendSovereignRecoveryInfo()
        // Only an explicit true shows the row; a null app state or composite hides it.
        if(shouldShowSovRecoveryInfo == true)
            view.find<View>(R.id.sr_view_send_sov_recov).visibility = View.VISIBLE
        else
            view.find<View>(R.id.sr_view_send_sov_recov).visibility = View.GONE

        // A missing app state or composite counts as neither expired nor expiring.
        val isExpiredMembership = appState?.composite()?.accountExpirationComposite?.isExpiredMembership()?: false
        val isExpiringMembership = appState?.composite()?.accountExpirationComposite?.isExpiringMembership()?: false

        val isGooglePlaySubscription = appState?.userCommerceInfo?.getSubscriberProvider() ==
                UserCommerceInfo.SubscriberProvider.GooglePlay

        view.find<ViewGroup>(R.id.vg_logged_in_container).setOnClickListener {
            UserAccountRouter(activity).onSelectManageSubscription()
        }

        // Manage-subscription appears when the membership is expired or expiring. Refer-a-friend
        // is hidden in those cases and for Google Play subscribers; for example, an active Google
        // Play member sees neither row.
        view.find<View>(R.id.btn_manage_subscription).visibility = if (isExpiredMembership || isExpiringMembership) View.VISIBLE else View.GONE
        view.find<ViewGroup>(R.id.vg_refer_a_friend).visibility = if (isExpiredMembership || isExpiringMembership || isGooglePlaySubscription)  View.GONE else View.VISIBLE

        val textVersionInfo = view.find<TextView>(R.id.text_version_info)
        // The version text opens CVSInfoActivity only outside production; in production it has no
        // click listener.
        if (isNotProd()) {
            textVersionInfo.setOnClickListener {
                activity.startActivity<CVSInfoActivity>()
            }
        }

        textVersionInfo.text = "4.0.1 - 1319 - 2cb2b2bd81e989438c6840c260277031c02f7223"
        view.find<SettingsRow>(R.id.sr_view_logging).setOnClickListener { onClickLogging() }
        // A missing logging flag is treated as off. The send-logs row and the logging row are then
        // shown in a mutually exclusive way by toggleSendLogsVisibility.
        val enabledLogging = repository.getBoolean("logging_enabled") ?: false
        loggingSwitch.isChecked = enabledLogging
        toggleSendLogsVisibility(enabledLogging)
        if (repository.getBoolean("logging_enabled") == true) {
            toggleSendLogsVisibility(true)
            loggingSwitch.isChecked = true
        } else {
            toggleSendLogsVisibility(false)
            loggingSwitch.isChecked = false
        }


        view.findViewById<View>(R.id.sr_view_send_logs).setOnClickListener { onClickSendLogs() }

        view.find<SettingsRow>(R.id.sr_view_lock_screen).run {
            // The switch shows as on only when the stored flag is not explicitly false (missing
            // counts as on) and the device can produce a confirm-credential intent, that is, it
            // has a screen lock.
            switch.isChecked = repository.getBoolean("enable_lock_screen") != false &&
                    activity.getConfirmDeviceCredentialIntent() != null

            setOnClickListener {
                val enableLockScreen = switch.isChecked
                // Turning the lock screen on without a device lock only shows an explanation and
                // leaves the flag unchanged. Turning it off always succeeds, even without a device
                // lock.
                if (activity.getConfirmDeviceCredentialIntent() == null && !enableLockScreen) {
                    activity.alertDialog("",
                            activity.getString(R.string.no_lock_msg),
                            android.R.string.ok,
                            { })
                } else {
                    // Stores the negation of the displayed state and flips the switch to match.
                    // For example, a checked switch saves false and unchecks.
                    repository.save("enable_lock_screen", !enableLockScreen)
                    switch.isChecked = !enableLockScreen
                }
            }
        }

        view.find<SettingsRow>(R.id.sr_otp).run {
            // The one-time-password row is shown only to Keyshield-tier users.
            visibility = if (user != null && user.isKeyshieldTier()) View.VISIBLE else View.GONE
            switch.isChecked = user?.hasOneTimePasswordCode ?: false
            setOnClickListener {
                // A checked switch means a code exists. The click then opens the confirmation
                // screen marked for deletion; otherwise it starts linking a new code. Both screens
                // return under REQUEST_CODE_DEFAULT.
                if (switch.isChecked) {
                    activity.intentFor<TwoFAConfirmationActivity>()
                            ?.putExtra("twofafrom", "twofadelete")
                            ?.let { it ->
                                activity.horizStartActivityForResult(it, REQUEST_CODE_DEFAULT)
                            }
                } else {
                    activity.intentFor<TwoFALinkStartActivity>()
                            ?.let {
                                activity.horizStartActivityForResult(it, REQUEST_CODE_DEFAULT)
                            }
                }
            }
        }

        view.find<SettingsRow>(R.id.sr_2fa).run {

            // True only when the first device group labelled "Key Shield" has status OK or
            // TransferRequired. If no such group exists, status is null and the check yields
            // false.
            val is2FAUnrestricted =
                    Dispatcher.instance?.appState?.composite()?.keysetComposite
                            ?.deviceGroupStates()
                            ?.firstOrNull { it.deviceGroup.label == "Key Shield" }
                            ?.status.let {
                                it == DeviceGroupStatus.UnRestricted.OK ||
                                        it == DeviceGroupStatus.UnRestricted.TransferRequired
                            }

            val is2faEligible = user?.tier == User.Tier.Diamond || user?.tier == User.Tier.Platinum

            val is2FAEnabled = user?.twoFactorEnabled ?: false
            switch.isChecked = is2FAEnabled

            setOnClickListener {
                // Changing 2FA is allowed when the Key Shield group is unrestricted, or to turn an
                // enabled 2FA off. Otherwise the user only sees a warning.
                if (is2FAUnrestricted || switch.isChecked) {
                    // Ask for the device credentials before changing 2FA, if the device has a lock
                    val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    val confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(null,
                            activity.getString(R.string.edit_2fa_lock_prompt))
                    if (confirmIntent != null) {
                        // The credential result comes back to the activity under
                        // REQUEST_2FA_CONFIRM; this view does not toggle 2FA on that path itself.
                        activity.startActivityForResult(confirmIntent, REQUEST_2FA_CONFIRM)
                    } else {
                        // With no device lock there is nothing to confirm, so 2FA is toggled at
                        // once.
                        toggleHWWTwoFA(switch)
                    }
                } else {
                    val activ = context as? Activity ?: return@setOnClickListener
                    activ.alertDialog(R.string.two_fa_warning_title, R.string.two_fa_warning_msg, R.string.got_it,
                            { })
                }
            }
            // The row is visible only for Diamond or Platinum users who already have 2FA enabled.
            visibility = if (is2faEligible && is2FAEnabled) View.VISIBLE else View.GONE
        }

        view.find<SettingsRow>(R.id.sr_dont_show_balances).run {
            setOnClickListener {
                // newState is the switch state before the click; true means balances are currently
                // hidden.
                val newState = switch.isChecked
                // Saves the inverse of the pre-click state and flips the switch, so the stored
                // flag and the switch stay equal.
                fun toggleFunc() {
                    repository.save("hide_assets", !newState)
                    switch.toggle()
                }

                // Revealing hidden balances requires device credentials first; hiding them needs
                // no confirmation.
                if (newState) {
                    activity.confirmUserCreds(::toggleFunc,
                            subtitle = activity.getString(R.string.show_assets_prompt_subtitle),
                            description = activity.getString(R.string.show_assets_prompt_description),
                            title = activity.getString(R.string.show_assets_prompt_title))
                } else {
                    toggleFunc()
                }
            }
            switch.isChecked = repository.getBoolean("hide_assets") == true

            // Hidden for Silver-tier users, but only visibility changes; the switch and listener
            // are still set up.
            val hide = Dispatcher.instance?.appState?.user?.tier == User.Tier.Silver
            visibility = if (hide) View.GONE else View.VISIBLE
        }

        val shouldClearCacheOnLogout = repository.getBoolean("clear_cache_on_logout")
        // Writes an explicit false on first run. Without this, the read at the end of this block
        // would see null and, since null != false, show the switch as on.
        if (shouldClearCacheOnLogout == null) {
            repository.save("clear_cache_on_logout", false)
        }

        view.find<SettingsRow>(R.id.sr_clear_cache).run {
            setOnClickListener {
                val clearCacheOnLogout = switch.isChecked
                // Turning the option off is immediate. Turning it on needs the user to confirm the
                // warning dialog, and only Yes saves and toggles.
                if (clearCacheOnLogout) {
                    repository.save("clear_cache_on_logout", !clearCacheOnLogout)
                    switch.toggle()
                    return@setOnClickListener
                }
                val activ = activity as? BaseActivity ?: return@setOnClickListener
                activ.alertDialog(R.string.clear_cache_on_signout_title,
                        R.string.clear_cache_warning,
                        R.string.yes,
                        {
                            repository.save("clear_cache_on_logout", !clearCacheOnLogout)
                            switch.toggle()
                        },
                        R.string.no,
                        { },
                        null)
            }
            switch.isChecked = repository.getBoolean("clear_cache_on_logout") != false
        }

        view.find<SettingsRow>(R.id.sr_show_app_updates).run {
            setOnClickListener {
                (activity as MainActivity).showAppUpdateWebview()
            }
        }

        view.find<SettingsRow>(R.id.sr_download_tax_reporting_csv).run {
            setOnClickListener {
                val action = RetrieveYearlyTransactionsAction()
                val activ = activity as MainActivity
                val progress = showProgress(activ, activ.getString(R.string.exporting))
                // The observer shares the exported file, or shows the error alert, and once the
                // action is done unregisters itself through the Ref and dismisses the progress.
                val spinner = Ref.ObjectRef<Observer>()
                // The Ref lets the observer reach its own instance to unregister after it was
                // created, which a plain local cannot do inside its own initializer.
                spinner.element = ExportActionObserver(progress, action, activ, 0L, spinner, this@SettingsView)
                // The observer is added before dispatch so that a notification from the action
                // cannot arrive before it is registered. The same order is kept for every action
                // in this view.
                action.addObserver(spinner.element)
                activ.dispatcher.dispatchHighPriority(action)
            }
        }

        view.find<SettingsRow>(R.id.sr_hide_basic_multisig).run {
            setOnClickListener {
                // Checked means basic multisig is currently shown, so newValue true is a request
                // to hide it.
                val newValue = switch.isChecked
                val userKeysetComposite = Dispatcher.keysetComposite
                // Hiding is refused while the basic multisig group still holds a nonzero balance;
                // the dialog explains and nothing is dispatched.
                if (userKeysetComposite?.basicMultisigDeviceGroupHasNonzeroBalance() == true && newValue) {
                    val activ = activity as? BaseActivity ?: return@setOnClickListener
                    activ.alertDialog(R.string.still_have_funds_basic_multi_title,
                            R.string.still_have_funds_basic_multi_msg,
                            R.string.got_it, { })
                    return@setOnClickListener
                }

                val action = UserDidAction("hide_basic_multisig", newValue)
                val progress = showProgress(activity, activity.getString(R.string.updating_ellipse))
                lateinit var spinner: Observer
                // One-shot observer: it unregisters itself before dismissing the progress, so
                // later notifications from the same action do nothing.
                spinner = Observer { _, _ ->
                    action.deleteObserver(spinner)
                    progress.dismiss()
                }
                action.addObserver(spinner)
                activity.dispatcher.dispatchHighPriority(action)

                // The switch flips right away and does not wait for the action to finish; the next
                // render recomputes it from shouldHideBasicMultisig.
                switch.toggle()
            }

            val keysetComposite = Dispatcher.keysetComposite
            // The switch is the inverse of the hide flag; a missing composite counts as not
            // hidden, so the switch shows on.
            switch.isChecked = !(keysetComposite?.shouldHideBasicMultisig() ?: false)

            visibility = if (user != null && user.isKeyshieldTier()) View.VISIBLE else View.GONE
        }

        // With the Ethereum feature on, the general testnet row is used and the BTC-only row is
        // hidden; without it, the reverse. Exactly one row ends up visible and wired below.
        val shouldToggleETHTestnet = appState?.composite()?.featureFlagComposite
                ?.isFeatureEnabled(FeatureFlagComposite.Feature.Ethereum) ?: false
        val testnetRow = if (shouldToggleETHTestnet) {
            view.find<SettingsRow>(R.id.sr_display_testnet_btc_only).visibility = View.GONE
            view.find<SettingsRow>(R.id.sr_display_testnet)
        } else {
            view.find<SettingsRow>(R.id.sr_display_testnet).visibility = View.GONE
            view.find<SettingsRow>(R.id.sr_display_testnet_btc_only)
        }
        testnetRow
                .apply {
                    visibility = View.VISIBLE
                }
                .run {
                    setOnClickListener {
                        val newTestnetState = switch.isChecked

                        // Chooses the dialog texts. The Ethereum pair is used when app state
                        // exists and the feature is enabled. A null app state, or a disabled
                        // feature (the inner null), falls through the elvis to the default pair.
                        val warningMessageId =
                                Dispatcher.instance?.appState?.let { appState ->
                                    if (FeatureFlagComposite.isFeatureEnabled(appState, repository,
                                                    FeatureFlagComposite.Feature.Ethereum)) {
                                        R.string.display_testnet_only_qm_eth_enabled to R.string.confirm_testnet_toggle_msg_eth_enabled
                                    } else {
                                        null
                                    }
                                } ?: (R.string.display_testnet_only_qm to R.string.confirm_testnet_toggle_msg)
                        val (title, message) = warningMessageId

                        val dontShowTestnetSettingWarning = repository.getBoolean("dont_show_testnet_setting_warning") ?: false

                        // newTestnetState is the pre-click switch; true means testnet is on and is
                        // being turned off. Turning it off, or any toggle after "don't show
                        // again", skips the warning.
                        if (newTestnetState || dontShowTestnetSettingWarning) {
                            doTestnetToggle(newTestnetState, switch)
                        } else {
                            val activ = activity as? BaseActivity
                            activ?.alertDialog(title,
                                    message,
                                    R.string.ok_caps,
                                    { doTestnetToggle(newTestnetState, switch) },
                                    R.string.dont_show_this_again,
                                    {
                                        // Persists the suppression before toggling, so later
                                        // attempts to turn testnet on skip the dialog.
                                        repository.save("dont_show_testnet_setting_warning", true)
                                        doTestnetToggle(newTestnetState, switch)
                                    },
                                    null)
                        }
                    }
                }

        // The switch reflects the app state's testnet selection, with a missing state shown as
        // off. After doTestnetToggle, it changes only when a later render sees the new state.
        testnetRow.switch.isChecked = Dispatcher.instance?.appState?.testNetSelected == true

        view.find<SettingsRow>(R.id.sr_display_disabled_subaccounts).run {
            setOnClickListener {
                // Toggles first and then reads, so the stored value is the new state. For example,
                // off becomes on and saves true.
                switch.toggle()
                val newState = switch.isChecked
                repository.save("should_display_inactive_subaccounts", newState)
            }
            switch.isChecked = repository.getBoolean("should_display_inactive_subaccounts") ?: false

            // Hidden for Silver users. This block never sets the row back to visible.
            if (user?.tier == User.Tier.Silver) {
                visibility = View.GONE
            }
        }

        view.find<ViewGroup>(R.id.sr_currency).apply {
            updateFiatCurrencySelection(view)
            setOnClickListener {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.default_currency_titlecase)
                        .setItems(FiatCurrency.values().map { it.name }.toTypedArray(), { _, i ->
                            safeLet(activity, FiatCurrency.values().toList().getOrNull(i),
                                    appState?.user?.userPreferences, FiatCurrencySelectionHandler(this@SettingsView, view))
                        }).create().show()
            }
        }

        view.find<ViewGroup>(R.id.vg_refer_a_friend).apply {
            val tier = Dispatcher.instance?.appState?.user?.tier
            // Only sets GONE for Silver users. For other tiers the visibility chosen from the
            // membership checks earlier in render stays in effect.
            if (tier != User.Tier.Silver) {
                setOnClickListener {
                    activity.startActivity(activity.intentFor<UserReferralInfoActivity>(),
                            ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_bottom, R.anim.fade_out).toBundle())
                }
            } else {
                visibility = View.GONE
            }
        }

        view.find<ViewGroup>(R.id.vg_iap).apply {
            // The in-app purchase row is shown only to Silver users.
            visibility = if (user?.tier == User.Tier.Silver) View.VISIBLE else View.GONE
            setOnClickListener {
                UserAccountRouter(activity).purchaseGoldClick()
            }
        }

        view.find<ViewGroup>(R.id.vg_premium_upsell).apply {
            // The upsell row is shown only to Gold users; a missing user is treated as Silver and
            // so hides it.
            visibility = if ((user?.tier ?: User.Tier.Silver) == User.Tier.Gold) View.VISIBLE else View.GONE
            setOnClickListener {
                UserAccountRouter(activity).onSelectSeePlans()
            }
        }

        view.find<SettingsRow>(R.id.sr_delete_account).run {
            // The title is drawn at half opacity, but the row stays clickable.
            title.alpha = 0.5f
            setOnClickListener {
                val activit = activity as? BaseActivity ?: return@setOnClickListener
                // Deleting the account requires device credentials first; SweepFundsLauncher is
                // passed as the callback to run after confirmation.
                activit.confirmUserCreds(SweepFundsLauncher(this@SettingsView),
                        title = activity.getString(R.string.delete_acc_lock_title),
                        subtitle = activity.getString(R.string.delete_acc_lock_subtitle),
                        description = activity.getString(R.string.delete_acc_lock_body))
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Stops render from running on a detached view; the constructor added this registration.
        Dispatcher.instance?.deleteObserver(this)
        super.onDetachedFromWindow()
    }


    /**
     * Dispatches a coin update with the negated switch state, so a checked switch requests testnet
     * off. The switch itself is not flipped here; it follows app state on the next render.
     */
    fun doTestnetToggle(currentSwitchState: Boolean, testnetSwitch: SwitchCompat) {
        val action = UpdateAppCoinAction(!currentSwitchState)
        val progress = showProgress(activity, activity.getString(R.string.updating_ellipse))
        lateinit var spinner: Observer
        spinner = Observer { _, _ ->
            action.deleteObserver(spinner)
            progress.dismiss()
        }
        action.addObserver(spinner)
        activity.dispatcher.dispatchHighPriority(action)
    }

    fun updateFiatCurrencySelection(view: View) {
        val currentCurrency = Dispatcher.currencyComposite?.currentCurrency()
        // Adds a space and the USD label when the current currency is not USD. A null currency
        // gives null == false, which is false, so nothing is added. For example, EUR appends the
        // label to the referral subtitle.
        val additionalMessage = (Dispatcher.currencyComposite?.currentCurrency()?.isUSD == false)
                .let { if (it) " ${context.getString(R.string.usd_caps)}" else "" }
        view.find<TextView>(R.id.tv_refer_a_friend_sub_title).text = context.getString(R.string.give_and_receive_up_to_250, additionalMessage)
        // The currency label keeps its previous text when no current currency is known.
        if (currentCurrency != null) {
            view.find<SettingsRow>(R.id.sr_currency).fiatLabel.text = currentCurrency.name
        }
    }

    private fun toggleHWWTwoFA(twoFASwitch: SwitchCompat) {
        // is user currently checked for 2fa
        val user2Fa = Dispatcher.instance?.appState?.user?.twoFactorEnabled ?: false
        // Requests the negation of the user's stored twoFactorEnabled; the switch follows once the
        // action succeeds.
        safeLet(user2Fa, activity, HWWTwoFAToggle(twoFASwitch))
    }

    override fun onAttachedToWindow() {
        // Re-applies the send-logs and logging row visibility from the stored flag each time the
        // view is attached.
        val enabledLogging = repository.getBoolean("logging_enabled") ?: false
        toggleSendLogsVisibility(enabledLogging)
        super.onAttachedToWindow()
    }

    /**
     * Called by the Dispatcher for every notification; it ignores the arguments and rebuilds the
     * whole panel through render.
     */
    override fun update(observable: Observable?, o: Any?) {
        render(this)
    }

    @Inject
    lateinit var appController: AppController
    @Inject
    lateinit var repository: Repository
    @Inject
    lateinit var parser: Parser


    private fun onClickSendLogs() {
        logger.debug("starting export")
        // exportDir and outputFilePath are handed to WriteLogsAction, but the file shared
        // afterwards is exportFilePath. Its ISO timestamp has each ':' replaced by '-', so the
        // file name has no colons.
        val exportDir = "${activity.cacheDir.absolutePath}/export"
        val outputFilePath = "${activity.cacheDir.absolutePath}/export/vault-android-logs-${System.currentTimeMillis()}.txt"
        val exportFilePath = "${activity.cacheDir.canonicalPath}/export/casa-${DateTime.now().toDateTimeISO().toString().replace(":", "-")}.log"
        val baseActivity = activity as MainActivity
        val action = WriteLogsAction(exportDir, outputFilePath, exportFilePath, getExportableSovLogs() as ExportableLog)
        val progress = showProgress(baseActivity, baseActivity.getString(R.string.exporting))
        lateinit var callback: Observer
        // When the write action notifies, the callback unregisters itself, dismisses the progress
        // and shares the exported log as an email attachment (isEmail defaults to true), using
        // REQUEST_CODE_DEFAULT.
        callback = Observer { _, _ ->
            action.deleteObserver(callback)
            progress.dismiss()
            openShareFileActivity(baseActivity, exportFilePath)
        }
        action.addObserver(callback)
        baseActivity.dispatcher.dispatchHighPriority(action)
    }

    internal fun openShareFileActivity(
            activity: Activity,
            outputFilePath: String,
            isEmail: Boolean = true,
            isSendLogs: Boolean = false
    ) {
        val progress = showProgress(activity, activity.getString(R.string.exporting))
        // Only failures while building the intent reach this catch: a show-error alert, then
        // shutdownLogs, which turns logging off and hides the send row. Failures to start the
        // activity are caught separately in resolveShareActivity.
        try {
            val launchIntent =
                    if (isEmail) createEmailSendIntentWithTextAttachment(activity, outputFilePath)
                    else createShareIntent(activity, outputFilePath)
            progress.dismiss()
            resolveShareActivity(launchIntent, isSendLogs)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            (activity as? BaseActivity)?.let { baseActivity ->
                baseActivity.alertDialog(baseActivity.getString(R.string.error_sending_logs),
                        baseActivity.getString(R.string.error_sending_logs_msg, e.safeMessage),
                        android.R.string.ok, { },
                        image = R.drawable.ic_error_thin_icon)
            }
            progress.dismiss()
            shutdownLogs()
        }
    }

    private fun resolveShareActivity(launchIntent: Intent, isSendLogs: Boolean) {
        try {
            // Log-sending shares return under REQUEST_HELP_EMAIL_SEND_LOGS so the activity can
            // tell them apart; all others use REQUEST_CODE_DEFAULT.
            activity.startActivityForResult(launchIntent, if (isSendLogs) REQUEST_HELP_EMAIL_SEND_LOGS else REQUEST_CODE_DEFAULT)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            // A launch failure, such as no app handling the intent, is reported in a short
            // Snackbar instead of an alert.
            Snackbar.make(loggingSwitch, R.string.no_email_client_found, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun createEmailSendIntentWithTextBody(activity: Activity, base64Str: String) = createEmailSendIntentBase(activity)
            .apply {
                // Wraps the encoded text between BEGIN and END marker lines in the message body.
                putExtra(Intent.EXTRA_TEXT, "\nBEGIN\n" + base64Str + "\nEND")
            }

    private fun fileToBase64Str(outputFile: File): String {
        // Reads the whole file into memory. Base64.DEFAULT also inserts line breaks into the
        // output.
        return Base64.encode(outputFile.readBytes(), Base64.DEFAULT).toString(charset = StandardCharsets.UTF_8)
    }

    private fun createEmailSendIntentWithTextAttachment(activity: Activity, outputFilePath: String) = Intent(Intent.ACTION_SEND)
            .apply {
                putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_email_subject))
                type = "vnd.android.cursor.dir/email"
                // The authority is the package name plus ".provider". FileProvider.getUriForFile
                // throws IllegalArgumentException when the file is outside the provider's
                // configured paths, and openShareFileActivity's catch handles that.
                val contentUri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(outputFilePath))
                // Grants the receiving app temporary read access to the content URI; without it,
                // the receiver cannot open the attachment.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                logger.debug("contentUri: $contentUri")
                // Add Uri of Attachment.
                putExtra(Intent.EXTRA_STREAM, contentUri)
                logger.debug("emailIntent: ${this.toPrettyString()}")
            }

    private fun createEmailSendIntentBase(activity: Activity) = Intent(Intent.ACTION_SEND)
            .apply {
                data = Uri.parse("mailto:")
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_email_subject))
            }

    private fun createShareIntent(activity: Activity, outputFilePath: String) = Intent(Intent.ACTION_SEND).apply {
        type = "text/*"
        // Resolves the URI through getUriForFilePath with the same package-based authority as the
        // email path.
        val contentUri = activity.getUriForFilePath(activity.packageName + ".provider", outputFilePath)
        logger.debug("contentUri: $contentUri")
        // Add Uri of Attachment.
        putExtra(Intent.EXTRA_STREAM, contentUri)
    }

    private fun onClickLogging() {
        // Anything other than a stored true, including a missing flag, counts as off. Turning
        // logging on needs confirmation in a dialog; turning it off is immediate.
        if (repository.getBoolean("logging_enabled") != true) {
            activity.alertDialog(activity.getString(R.string.logging_confirm_title),
                    activity.getString(R.string.logging_confirm_message),
                    R.string.logging_turn_on,
                    { turnOnLogging() },
                    android.R.string.cancel,
                    { },
                    image = null)
        } else {
            // Turning off disables the active log, updates the switch and rows, and then persists
            // false.
            getSovLogs()?.run {
                enabled = false
            }
            loggingSwitch.isChecked = false
            toggleSendLogsVisibility(false)
            repository.save("logging_enabled", false)
        }
    }

    private fun turnOnLogging() {
        // The flag is saved before the log is enabled, and the UI is updated after.
        repository.save("logging_enabled", true)
        getSovLogs()?.run {
            enabled = true
        }
        loggingSwitch.isChecked = true
        toggleSendLogsVisibility(true)

        (activity as? BaseActivity)?.run {
            // Writes a first log entry on the IO dispatcher, so no logging happens on the main
            // thread.
            coroutineScope.launch(Dispatchers.IO) {
                logger.info("logging turned on")
            }
        }
    }

    private fun onClickSendSovRecovery() {
        // The confirmation appears only when safeLet supplies both the activity and the current
        // user's id.
        safeLet(activity, Dispatcher.instance?.appState?.user?.id) { act, userId ->
            act.alertDialog(act.getString(R.string.are_you_sure),
                    act.getString(R.string.send_sov_recovery_confirm_message),
                    R.string.continue_sending,
                    { sendSovRecovery(userId) },
                    R.string.cancel_camelcase,
                    { },
                    image = null)
        }
    }

    fun sendSovRecovery(userId: String) {
        // The success callback shows a confirmation alert; the failure callback passes the error
        // to the activity's commonErrorHandler.
        repository.postSovereignRecoveryInfoRequest(userId, {
            activity.alertDialog(activity.getString(R.string.success_titlecase),
                    activity.getString(R.string.sov_recov_sent_msg))
        }, { activity.commonErrorHandler(it) })
    }

    private fun toggleSendLogsVisibility(loggingEnabled: Boolean) {
        // The two rows are mutually exclusive: when logging is enabled the send-logs row shows and
        // the logging row hides, and the reverse when it is disabled.
        find<View>(R.id.sr_view_send_logs).visibility = if (loggingEnabled) View.VISIBLE else View.GONE
        find<View>(R.id.sr_view_logging).visibility = if (loggingEnabled) View.GONE else View.VISIBLE
    }

    fun shutdownLogs() {
        // Stops the log, then hides the send row and unchecks the switch. The stored logging flag
        // is not changed here.
        shutdownSovLogs()
        toggleSendLogsVisibility(false)
        loggingSwitch.isChecked = false
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SettingsView::class.java)
    }
}
