/*
 * Hosts the app's main screen: a Compose tree with a Conductor router for overlay screens, plus
 * dialogs and bottom sheets driven by state read from the global Dispatcher. onCreate shows a
 * spinner as placeholder content, and render later swaps in MainScreen once. After device groups
 * exist, render runs a one-time address request and at most one popup. The public show and handle
 * methods send taps to the overlay, the keyset router or other activities, and onActivityResult
 * handles the results of those launches, mostly the help email flow and the backup prompt. As
 * BackupAuthenticator.Display it receives auth failures and the syncer, restores keys on the IO
 * dispatcher and reports how many were restored.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.controller.SettingsView
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.UserPreferences
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.AddressRequestedAction
import casa.keys.vault.redux.impl.action.UpdateUserPreferencesAction
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.action.UserDidDeviceOnlyAction
import casa.keys.vault.redux.impl.action.UserShownExpirationInfoAction
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.ui.components.util.LottieAnimationProvider
import casa.keys.vault.viewmodel.MainViewModel
import casa.keys.vault.view.NotificationBannerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.math.BigDecimal
import java.util.Locale
import java.util.Observer
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.browse
import org.joda.time.DateTimeUtils
import casa.keys.vault.safeLet
import casa.keys.vault.shownExcessFundsUpsellKey
import casa.keys.vault.redux.impl.composite.mobileKeyIsSetup
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.ui.navigation.rememberViewModelStoreOwner
import casa.keys.vault.ui.components.util.LocalAnimationProvider
import casa.keys.vault.ui.components.util.LocalBackupAuthenticatorOwner
import casa.keys.vault.ui.components.util.LocalScaffoldStateProvider
import casa.keys.vault.util.inject
import casa.keys.vault.util.intentToString
import casa.keys.vault.util.openRenewMemberShipLink
import casa.keys.vault.util.showScrollableBottomSheet
import casa.keys.vault.util.shutdownSovLogs
import casa.keys.vault.util.toPrettyString
import casa.keys.vault.util.unknownErrorDialog
import casa.keys.vault.util.accountExpirationComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.viewmodel.observeLifecycle
import casa.keys.vault.REQUEST_2FA_CONFIRM
import casa.keys.vault.REQUEST_BACKUP_PROMPT
import casa.keys.vault.REQUEST_CODE_LINK_NEW_DEVICE
import casa.keys.vault.REQUEST_CODE_TRANSFER_FUNDS
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND_CHOOSE
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND_LOGS

class MainActivity : ReduxBaseActivity(), BackupAuthenticator.Display {

    /**
     * Looked up lazily on first use, so it is only valid after setContentView has run in onCreate.
     */
    private val bannerView: NotificationBannerView by lazy {
        (findViewById<View>(R.id.banner_view) as NotificationBannerView)
    }
    /**
     * Set by showSettingsDrawer; several onActivityResult branches hide it once the flow it
     * started comes back.
     */
    var currentBottomSheet: BottomSheetDialog? = null
    /**
     * Only becomes true when render sees a non-empty device group list, so the popup checks are
     * retried on later renders until groups have loaded.
     */
    var hasCheckedForPopups: Boolean = false
    /**
     * Guards render so MainScreen replaces the spinner content only once per activity instance.
     */
    var hasRenderedCompose = false
    @Inject lateinit var backupAuthenticator: BackupAuthenticator
    /**
     * Attached at the end of onCreate; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var overlayContentRouter: Router
    val keysetViewRouter: KeysetViewRouter = KeysetViewRouter(this)
    val handler: Handler = Handler()
    /**
     * Compose state, so composables that read it recompose when render sets it to true after the
     * excess-funds action.
     */
    val shouldShowExcessFundsDialog: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come first because backupAuthenticator is a lateinit that MainScreen and
        // the result handlers read.
        inject()
        setContentView(R.layout.activity_compose_main)
        setStatusBarColor(R.color.dark_grey_bg)
        // The spinner is placeholder content; render later calls setContent again, which removes
        // it from composition, and the DisposableEffect in SpinnerDialog then dismisses the
        // dialog.
        findViewById<ComposeView>(R.id.compose_view).setContent {
            SpinnerDialog()
        }
        when {
            intent.getBooleanExtra("show_hubspot_calendar", false) -> {
                showBookingCalendar()
            }
            intent.getBooleanExtra("show_hardware_setup_calendar", false) -> {
                showHardwareBookingCalendar()
            }
        }

        configureUserPreferences()
        overlayContentRouter =
                Conductor.attachRouter(
                        this,
                        findViewById<ViewGroup>(R.id.vg_overlay_content_container),
                        savedInstanceState
                )
    }

    /** Removes every screen from the overlay. */
    fun clearContentController() = overlayContentRouter.setBackstack(emptyList(), null)

    fun showSettingsDrawer() {
        currentBottomSheet = showScrollableBottomSheet(SettingsView(this, this))
    }

    /**
     * Brings the overlay container to the front before routing, so the review shows above the
     * Compose content.
     */
    fun showSecurityReviewDrawer(deviceGroup: DeviceGroup?, isSingleKey: Boolean = false) {
        findViewById<FrameLayout>(R.id.vg_overlay_content_container).bringToFront()
        // In order to show a screen review as a single key, get the key to render with
        var keyToShow: DeviceGroupStatus.Key? = null
        // In single-key mode the first key of the group's state is passed to the router; a null
        // deviceGroup is looked up under an empty id, which leaves keyToShow null.
        if (isSingleKey) {
            Dispatcher.keysetComposite?.let {
                val deviceGroupId = deviceGroup?.id ?: ""
                val deviceGroupState = it.deviceGroupState(deviceGroupId)
                keyToShow = deviceGroupState?.keys?.firstOrNull()
            }
        }

        // The router call takes the current user and the group, and isSingleKey is passed to it in
        // two positions.
        safeLet(
                Dispatcher.instance?.appState?.user,
                deviceGroup
        ) { user, dg ->
            keysetViewRouter.onKeySelected(
                    dg,
                    user,
                    isSingleKey,
                    keyToShow,
                    isSingleKey
            )
        }
    }

    fun showTransferFunds(deviceGroup: DeviceGroup) {
        val intent = TransferInfoActivity.intent(this, deviceGroup.id)
        horizStartActivityForResult(intent, REQUEST_CODE_TRANSFER_FUNDS)
    }

    /**
     * Maps the vault's status to one action: missing, incomplete, empty or rotating keys open the
     * security review, TransferRequired opens transfer funds, and expired access opens the renewal
     * link for the user's tier.
     */
    fun handleVaultCTATap(deviceGroupState: DeviceGroupState) {
        when (deviceGroupState.status) {
            DeviceGroupStatus.UnRestricted.KeyMissing,
            DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete,
            DeviceGroupStatus.UnRestricted.Incomplete.Empty,
            DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
                // need to show security review
                showSecurityReviewDrawer(deviceGroupState.deviceGroup)
            }
            DeviceGroupStatus.UnRestricted.TransferRequired -> {
                showTransferFunds(deviceGroupState.deviceGroup)
            }
            DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> {
                openRenewMemberShipLink(Dispatcher.instance?.appState?.user?.tier)
            }
            // Restricted only logs an error; no screen is opened.
            DeviceGroupStatus.Restricted -> {
                logger.error("deviceGroupState was restricted but user clicked CTA button")
            }
            else -> {
                logger.debug("cta tapped, no action mapped - showing security review")
                showSecurityReviewDrawer(deviceGroupState.deviceGroup)
            }
        }
    }

    @Composable
    fun MainScreen(viewModel: MainViewModel) {
        // The two animations are requested on the provider before it is handed down through
        // LocalAnimationProvider.
        val animationProvider = LottieAnimationProvider().apply {
            getLottieAnimation(R.raw.pay_card_btc_full)
            getLottieAnimation(R.raw.pay_card_btc_only_load)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        viewModel.observeLifecycle(lifecycleOwner.lifecycle)
        val navGraphVmStoreOwner = rememberViewModelStoreOwner()
        val scaffoldState = rememberScaffoldState()
        // Everything inside MainActivityComposeContainer can read the nav-graph store owner,
        // animations, backup authenticator and scaffold state from these composition locals
        // instead of taking them as parameters.
        CompositionLocalProvider(
            LocalNavGraphViewModelStoreOwner provides navGraphVmStoreOwner,
            LocalAnimationProvider provides animationProvider,
            LocalBackupAuthenticatorOwner provides backupAuthenticator,
            LocalScaffoldStateProvider provides scaffoldState,
        ) {
            MainActivityComposeContainer(
                scaffoldState = scaffoldState,
                viewModel = viewModel,
                activity = this
            )
        }
    }

    @Preview
    @Composable
    fun MainScreenPreview() {
        val viewModel: MainViewModel =
            viewModel(modelClass = MainViewModel::class.java)
        MainScreen(viewModel = viewModel)
    }


    @Composable
    fun SpinnerDialog(
        message: String = stringResource(R.string.loading_ellipse)
    ): DialogInterface {
        val context = LocalContext.current
        // remember creates the progress dialog once per composition, and DisposableEffect
        // dismisses it when this composable leaves composition, so it cannot stay on screen after
        // the content is replaced.
        val dialog = remember { showProgress(context, message) }
        DisposableEffect(dialog) { onDispose { dialog.dismiss() } }
        return dialog
    }

    private fun showBookingCalendar() {
        val HUBSPOT_URL = "https://contact.vendor.example/welcome-registration-0"
        browse(HUBSPOT_URL)
    }

    private fun showHardwareBookingCalendar() {
        val HUBSPOT_CALENDAR_HARDWARE = "https://contact.vendor.example/meetings/client-service/hardware-wallet-setup-call"
        browse(HUBSPOT_CALENDAR_HARDWARE)
    }

    /**
     * Finds the device group labelled exactly "Phone"; if that group's mobile key is not set up,
     * it starts MobileSetupActivity with REQUEST_CODE_LINK_NEW_DEVICE.
     */
    internal fun genPayKeyIfNotSetup() {
        val reduxState = (Dispatcher.instance?.appState)
        val phoneDgId = Dispatcher.keysetComposite?.deviceGroupStates()?.
        firstOrNull { it.deviceGroup.label == "Phone" }?.deviceGroup?.id
        safeLet(reduxState, phoneDgId) { appstate, dgid ->
            if (!mobileKeyIsSetup(appstate, dgid)) {
                (this as? BaseActivity)?.let {
                    val intent = MobileSetupActivity.intent(it, dgid)
                    it.horizStartActivityForResult(intent, REQUEST_CODE_LINK_NEW_DEVICE)
                }
            }
        }
    }


    /**
     * Renders again when the activity returns from the stopped state.
     */
    override fun onRestart() {
        super.onRestart()
        render()
    }

    override fun render() {
        // On first render a data URI containing "bitcoin:" is saved under "bitcoin_uri" and the
        // view model is created with bitcoinLink true; any other URI leaves it false.
        if (!hasRenderedCompose) {
            var bitcoinLink = false
            intent?.data?.let {
                val data = it.toString()
                when {
                    data.contains("bitcoin:") -> {
                        repository?.save("bitcoin_uri", data)
                        bitcoinLink = true
                    }
                }
            }
            val viewModel = MainViewModel(bitcoinLink)
            findViewById<ComposeView>(R.id.compose_view).setContent { MainScreen(viewModel = viewModel) }
            hasRenderedCompose = true
        }

        if (!hasCheckedForPopups) {
            appState?.deviceGroups?.apply {
                if (isNotEmpty()) {
                    hasCheckedForPopups = true
                    // This local shadows the outer appState, reading it from the dispatcher
                    // instead.
                    val appState = dispatcher.appState
                    // The address request takes the app coin short code, the "requestAddressRedir"
                    // extra and the highest-security wallet account id.
                    safeLet(appState?.appCoin?.shortCode,
                            intent?.getStringExtra("requestAddressRedir"),
                            Dispatcher.keysetComposite?.getHighestSecurityWalletAccountId()) { coinShortCode,
                                                                                               redir,
                                                                                               highestId ->
                        val action = AddressRequestedAction(highestId, redir)
                        // The holder is made before the observer so the observer's constructor can
                        // receive the holder that will contain it.
                        val observer = Ref.ObjectRef<Observer?>()
                        observer.element = AddressRequestedObserver(
                                showProgress(this@MainActivity, getString(R.string.retrieving_address_ellipse)),
                                action, this@MainActivity, 0L, observer, this@MainActivity, redir, coinShortCode
                        )
                        action.addObserver(observer.element)
                        // The address request is dispatched at high priority, ahead of the popup
                        // actions queued below.
                        dispatcher.dispatchHighPriority(action)
                    }
                    // checks which popup to show
                    when {
                        Dispatcher.keysetComposite?.shouldPromptInitialKeyDownload() == true -> {
                            val action = UserDidDeviceOnlyAction("backup_setup_prompted")
                            actionSpinner(action, R.string.updating_ellipse) { _, a ->
                                showBackupPrompt()
                                a.isDone
                            }
                        }
                        // The upsell check is called twice; its non-null result is the device
                        // group whose id builds the key recording that the upsell was shown,
                        // stamped with the current time in milliseconds.
                        Dispatcher.deviceStatusComposite?.shouldShowExcessFundsUpsell() != null -> {
                            val composite = Dispatcher.deviceStatusComposite?.shouldShowExcessFundsUpsell()
                            val appState = dispatcher.appState
                            safeLet(composite, appState?.user) { deviceGroup, user ->
                                val action = UserDidAction(
                                        shownExcessFundsUpsellKey(deviceGroup.id),
                                        BigDecimal.valueOf(DateTimeUtils.currentTimeMillis())
                                )
                                actionSpinner(action, R.string.updating_ellipse) { _, a ->
                                    shouldShowExcessFundsDialog.value = true
                                    a.isDone
                                }
                            }
                        }
                        Dispatcher.accountExpirationComposite?.shouldShowExpirationPopup() == true -> {
                            val action = UserShownExpirationInfoAction()
                            actionSpinner(action, R.string.updating_ellipse) { _, a ->
                                if (a.isSuccess) showExpirationMessageAndNavigate()
                                a.isDone
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("requestCode: $requestCode resultCode: $resultCode")
        when (requestCode) {
            REQUEST_HELP_EMAIL_SEND -> {
                when (resultCode) {
                    // The confirmation dialog appears only on RESULT_OK; other result codes are
                    // ignored.
                    Activity.RESULT_OK -> {
                        alertDialog(
                                getString(R.string.support_email_sent_title),
                                getString(R.string.support_email_sent_message)
                        )
                    }
                }
            }
            REQUEST_HELP_EMAIL_SEND_CHOOSE -> when (resultCode) {
                // A result code of 0 equals Activity.RESULT_CANCELED; only logging happens here.
                0 -> {
                    logger.debug("error? with trying to send")
                    data?.let { logger.debug(it.intentToString()) } ?: logger.debug("data null")
                }
                // The returned intent is the chosen email app's intent. It is launched under
                // REQUEST_HELP_EMAIL_SEND, so a successful send leads back to the confirmation
                // branch above.
                Activity.RESULT_OK -> {
                    currentBottomSheet?.hide()
                    data?.let {
                        logger.debug("chosen intent: ${it.toPrettyString()}")
                        val attachUri = it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                            if (attachUri != null) {
                                // Read permission on the attachment URI goes only to the chosen
                                // component's package, and only when an EXTRA_STREAM is present.
                                grantUriPermission(
                                        it.component?.packageName,
                                        attachUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                        startActivityForResult(it, REQUEST_HELP_EMAIL_SEND)
                   }
                }
            }
            REQUEST_2FA_CONFIRM -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        currentBottomSheet?.hide()
                    }
                }
            }
            // handlePromptReturn returns a Boolean; when it is true, a syncing spinner is stored
            // in dialog.
            REQUEST_BACKUP_PROMPT -> backupAuthenticator.handlePromptReturn(
                    requestCode,
                    resultCode,
                    data
            ).apply {
                if (this) {
                    dialog = showProgress(this@MainActivity, getString(R.string.syncing))
                }
            }
            REQUEST_HELP_EMAIL_SEND_LOGS -> {
                shutdownSovLogs()
                currentBottomSheet?.hide()
            }
            else -> {
                // Request codes not listed here go to the superclass.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun authFailure(e: java.lang.Exception) {
        unknownErrorDialog() {
        }
    }

    /**
     * Restores keys on the IO dispatcher for every device group that has an active device with
     * locationType "a" and a non-null id, using the first such device in each group. For example,
     * two qualifying groups where only one restoreKey returns true give count 1.
     */
    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        coroutineScope.launch(Dispatchers.IO) {
            var count: Int = 0
            Dispatcher.instance?.appState?.let { app ->
                app.deviceGroups?.
                filter {
                    it.devices.
                    any { dev ->
                        dev.locationType == "a" &&
                                dev.active &&
                                dev.id != null
                    }
                }
                    ?.map {
                        val authenticatorDevice =
                                it.devices.first { dev ->
                                    dev.locationType == "a" &&
                                            dev.active &&
                                            dev.id != null
                                }
                        it.id to authenticatorDevice.id
                    }?.apply {
                        for ((deviceGroupId, deviceId) in this) {
                            if (backupSyncer.restoreKey(deviceGroupId, deviceId)) count++
                        }
                    }
            }
            // The result is shown from the main dispatcher because it touches UI. If appState is
            // null the count stays 0 and that is still reported.
            coroutineScope.launch(Dispatchers.Main) {
                showKeyRestoreResult(count)
            }
        }
    }

    /**
     * Opens the account expiration screen.
     */
    private fun showExpirationMessageAndNavigate() {
        keysetViewRouter.transitionToAccountExpiration()
    }

    internal fun showBackupPrompt() {
        alertDialog(
                R.string.prompt_backup_title,
                R.string.prompt_backup_msg,
                R.string.yes_sync,
                {
                    backupAuthenticator.prompt()
                },
                R.string.no_thanks_caps,
                {
                }
        )
    }

    fun showAppUpdateWebview() {
        startActivity(Intent(this, AppUpdateActivity::class.java))
    }

    /**
     * The banner's hide callback makes it GONE and then restores the status bar.
     */
    private fun hideNotificationBanner() {
        bannerView.hide {
            bannerView.visibility = View.GONE
            updateStatusBarDisplay(true)
        }
    }

    private fun updateStatusBarDisplay(shouldShow: Boolean) {
        // Each branch clears the opposite flag before adding its own, so FULLSCREEN and
        // FORCE_NOT_FULLSCREEN are never both set by this method.
        if (shouldShow) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    companion object : LoggerCompanion(MainActivity::class)

    /**
     * Sends the device locale's language and country, and the current currency name if the
     * currency composite is available (otherwise null). Nothing is dispatched when there is no
     * Dispatcher instance.
     */
    private fun configureUserPreferences() {
        Dispatcher.instance?.let { dispatcher ->
            val language = Locale.getDefault().language
            val location = Locale.getDefault().country
            val currency =
                    appState
                            ?.composite()
                            ?.currencyComposite
                            ?.currentCurrency()
                            ?.name
            val preferences = UserPreferences(language, location, currency)
            dispatcher.dispatch(
                    UpdateUserPreferencesAction(preferences)
            )
        }
    }
}
