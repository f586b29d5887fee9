/*
 * Maps DeviceStatusLogic header, action and section values to string and color resources, and runs
 * a screen that shows one device of a device group. The activity reads the location type, group id
 * and single-key flag from its intent. On each updateUI it asks the logic for a header and an
 * action list, then fills the status text, the backup row, the health check header and a recycler
 * list of section headers, actions and signing history. Row clicks go through onActionClick, which
 * either routes directly or hands off to the logic. The logic reports back through the Display
 * callbacks, and backup sign-in results arrive through BackupAuthenticator.Display and
 * onActivityResult.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import casa.keys.vault.Keys
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.dateToParts
import casa.keys.vault.safeMessage
import casa.keys.vault.safeLet
import casa.keys.vault.toDateTime
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.logic.DeviceStatusLogic
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationName
import casa.keys.vault.model.deviceNameToDisplayName
import casa.keys.vault.model.locationTypeToTitle
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.MobileKeyHealthCheckAction
import casa.keys.vault.redux.impl.action.RefreshRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.SuccessfulHealthCheckAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.router.DeviceRouter
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.isSameCalendarDay
import casa.keys.vault.toolbox.timeSinceFormatted
import casa.keys.vault.toolbox.toPrettyShortDate
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.dpToPx
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setLocationTypeImageAndBG
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.displayAccountExpirationBlock
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.inject
import casa.keys.vault.util.letAppState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withAppState

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.Renderer
import com.pedrogomez.renderers.RendererBuilder

import java.math.BigInteger
import java.text.MessageFormat
import java.util.Observer

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_device_status.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_BACKUP_NOT_FOUND
import casa.keys.vault.REQUEST_BACKUP_PROMPT
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_CODE_HEALTH_CHECK
import casa.keys.vault.REQUEST_CODE_LINK_NEW_INTRO
import casa.keys.vault.REQUEST_CONFIRM_MARK_COMPROMISED
import casa.keys.vault.RESULT_HEALTH_CHECK_MISMATCH
import casa.keys.vault.RESULT_SAVE_BACKUP

/**
 * Title for the status header; OK and ServiceActive share the same "active" title. The when has no
 * else branch, so every new Header value needs its own branch here.
 */
val DeviceStatusLogic.Header.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Header.OK, DeviceStatusLogic.Header.ServiceActive ->
            R.string.active_titlecase
        DeviceStatusLogic.Header.Compromised ->
            R.string.replaced_lost
        DeviceStatusLogic.Header.KeyMissing ->
            R.string.key_missing
        DeviceStatusLogic.Header.SetupInProgress ->
            R.string.setup_in_progress
        DeviceStatusLogic.Header.Expired ->
            R.string.expired_inactive
    }

/**
 * Only OK and ServiceActive are green; every other header, including any added later, falls to the
 * accent color.
 */
val DeviceStatusLogic.Header.textColor: Int
    get() = when (this) {
        DeviceStatusLogic.Header.OK, DeviceStatusLogic.Header.ServiceActive ->
            R.color.light_green
        else ->
            R.color.colorAccent
    }

/**
 * Picks the explanation shown under the header title; keysetLabel matters only for ServiceActive.
 * updateUI formats the result with the mobile device name as its argument.
 */
fun DeviceStatusLogic.Header.messageTextResource(
        keysetLabel: String?): Int = when (this) {
    DeviceStatusLogic.Header.OK ->
        R.string.device_able_to_sign
    DeviceStatusLogic.Header.Compromised ->
        R.string.device_lost_compromised
    DeviceStatusLogic.Header.KeyMissing ->
        R.string.key_missing_explanation
    DeviceStatusLogic.Header.ServiceActive ->
        if (keysetLabel == "Basic Multisig" || keysetLabel == "Eth Basic Multisig") {
            R.string.casa_recovery_basicmulti_active
        } else {
            R.string.casa_service_active_explanation
        }
    DeviceStatusLogic.Header.SetupInProgress ->
        R.string.your_casa_recovery_key_setup_not_complete
    DeviceStatusLogic.Header.Expired ->
        R.string.expired_inactive_msg
}

/**
 * Row title for each action; the when has no else branch, so each new Action value must be added
 * here.
 */
val DeviceStatusLogic.Action.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Action.ViewPublicKey ->
            R.string.view_pub_keys_titlecase
        DeviceStatusLogic.Action.MarkCompromised ->
            R.string.mark_device_compromised
        DeviceStatusLogic.Action.RegenKey ->
            R.string.regen_phone_key_action_title
        DeviceStatusLogic.Action.HealthCheck ->
            R.string.perform_health_check
        DeviceStatusLogic.Action.BeginReplacementProcess ->
            R.string.begin_replacement_process
        DeviceStatusLogic.Action.SetupSecurityQuestions ->
            R.string.setup_security_questions
        DeviceStatusLogic.Action.SetupPhotoRecovery ->
            R.string.setup_photo_recovery
        DeviceStatusLogic.Action.ImportKeyBackup ->
            R.string.import_qr_code_backup
        DeviceStatusLogic.Action.ExportOptions ->
            R.string.import_or_export_options
        DeviceStatusLogic.Action.RestoreCloudBackup ->
            R.string.restore_cloud_backup
        DeviceStatusLogic.Action.ManagedBy ->
            R.string.managed_by
        DeviceStatusLogic.Action.CheckRecoveryQuestions ->
            R.string.verify_recovery_questions
        DeviceStatusLogic.Action.ResetRecoveryQuestions ->
            R.string.change_recovery_questions_titlecase
        DeviceStatusLogic.Action.CreateNewRecoveryQuestions ->
            R.string.create_new_recovery_questions
    }

/**
 * Text for the section header rows that updateUI places before each group of actions and before
 * the signing history.
 */
val DeviceStatusLogic.Section.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Section.RegularAction ->
            R.string.actions_header
        DeviceStatusLogic.Section.ManagedBy ->
            R.string.managed_by_caps
        DeviceStatusLogic.Section.SigningHistory ->
            R.string.signing_history
    }

/**
 * Every section header uses the same grey, whatever the section.
 */
val DeviceStatusLogic.Section.textColorResource: Int
    get() = R.color.grey_2

/**
 * Serves as the Display for both the status logic and the backup authenticator, so both call back
 * into this activity for dialogs and navigation.
 */
class DeviceStatusActivity:
        ReduxHorizontalTransitionActivity(),
        DeviceStatusLogic.Display,
        BackupAuthenticator.Display
{
    companion object {
        /**
         * Also used by UpdateUiErrorLogger, which logs through this logger.
         */
        val logger: Logger = LoggerFactory.getLogger(DeviceStatusActivity::class.java)

        /**
         * The three extra keys written here must match the keys read by the lazy properties below;
         * if an extra is missing, the cast in those properties throws on first access.
         */
        fun intent(context: Context, locationType: String, deviceGroupId: String, isSingleKey: Boolean): Intent = context.intentFor<DeviceStatusActivity>(
                "location_type" to locationType,
                "device_group_id" to deviceGroupId,
                "is_single_key" to isSingleKey)
    }

    @Inject lateinit var backupAuthenticator: BackupAuthenticator
    @Inject lateinit var keys: Keys
    @Inject lateinit var logicFactory: DeviceStatusLogic.Factory
    @Inject lateinit var repository: Repository
    @Inject lateinit var safeStore: SafeStore

    // Built on first use, after the intent extras can be read, for this location type and device
    // group.
    val logic by lazy { logicFactory.get(locationType, deviceGroupId) }
    val locationType: String by lazy {
        // The cast to a non-null String throws if the extra is absent or extras is null, so the
        // activity has to be started with intent().
        intent.extras?.get("location_type") as String
    }
    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }
    val isSingleKey: Boolean by lazy {
        // Same rule as above: a missing flag makes the cast to Boolean throw.
        intent.extras?.get("is_single_key") as Boolean
    }
    // Looked up once on first access, so it can only be touched after setContentView.
    val btnPrimary by lazy { find<Button>(casa.keymaster.R.id.btn_primary) }
    // Built with the activity itself and used to open the mark-compromised and health check flows.
    val deviceRouter = DeviceRouter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to run before updateUI, because updateUI uses logic, which is built from
        // the injected factory, and also uses repository.
        inject()
        setContentView(R.layout.activity_device_status)
        updateUI()

        setupForDarkBackgroundWizard()

        // The primary button asks for confirmation; "yes" runs ResetRecoveryDataListener and
        // "nevermind" does nothing. render() decides whether the button is shown.
        btnPrimary.setOnClickListener {
            alertDialog(R.string.are_you_sure,
                    R.string.your_questions_will_remain_unchanged,
                    R.string.yes,
                    ResetRecoveryDataListener(this),
                    R.string.nevermind,
                    {})
        }

        // Must be set here, because healthCheckPassed and onSuccessfulHealthCheck both use this
        // review manager.
        manager = ReviewManagerFactory.create(this);

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addItemDecoration(VerticalSpaceItemDecoration(dpToPx(12)))

        // Asks the store to refresh the recovery data reset state. The resulting state changes
        // reach this screen through render(), which sets the primary button and redraws.
        Dispatcher.instance?.dispatch(RefreshRecoveryDataResetAction())
    }
    // Pending request for review info; healthCheckPassed starts it, and its completion listener
    // stores the result in inAppReviewInfo.
    private var inAppReviewRequest: Task<ReviewInfo>? = null
    /**
     * Review info obtained from the in-app review request
     */
    internal var inAppReviewInfo: ReviewInfo? = null
    lateinit var manager: ReviewManager

    // Rebuilds the whole screen from the current app state and logic.refresh(). It runs from
    // onCreate, onResume, render, onFinishAction and several result branches. Each call installs a
    // new adapter and starts a new signature fetch.
    internal fun updateUI() {
        Dispatcher.instance?.appState?.let { appState ->
            appState.deviceGroupForId(deviceGroupId)?.let { deviceGroup ->
                setLocationTypeImageAndBG(image, locationType, deviceGroup.label)
                // The title and image are only set when the group exists in app state; otherwise
                // the previous values stay.
                tv_title.text = locationName(deviceGroup, this.resources, locationType)
            }
        }
        // The subtitle changes only when the composite exists and returns a name; otherwise the
        // old text is kept.
        val deviceStatusComposite = Dispatcher.deviceStatusComposite
        val name = deviceStatusComposite?.deviceLabelDisplay(deviceGroupId, locationType)
        name?.let { deviceNameToDisplayName(this.resources, it) }?.let {
            tv_subtitle.text = it
        }

        // refresh returns the header and a list of actions that may be null; a null list is
        // treated as empty below.
        val (header, list) = logic.refresh()

        tv_device_status.textResource = header.textResource
        tv_device_status.textColor = getResources().getColor(header.textColor)
        // This label decides the ServiceActive explanation text in messageTextResource.
        val label = Dispatcher.instance?.appState?.deviceGroupFromId(deviceGroupId)?.label
        tv_device_status_text.text = getString(header.messageTextResource(label), mobileDeviceName())

        // A null backup time hides the whole backup row. A value of -1 marks a seed phrase that
        // was never backed up. Any other value is turned into a date: a backup from earlier today
        // reads "today", and older ones get relative time-since text.
        if (header.lastBackupTime != null) {
            vg_backup.visibility = View.VISIBLE
            header.lastBackupTime?.let { lastBackupTime ->
                if (lastBackupTime == -1L) {
                    tv_backup_text.textResource = R.string.seed_phrase_not_backedup
                    img_backup_icon.imageResource = R.drawable.ic_cancel_icon_red
                } else {
                    img_backup_icon.imageResource = R.drawable.ic_green_check_circle
                    tv_backup_text.text = Html.fromHtml(MessageFormat.format(
                        getText(R.string.backup_time_template).toString(),
                        if (lastBackupTime.toDateTime().isSameCalendarDay(DateTime.now())) {
                            getString(R.string.today)
                        } else {
                            lastBackupTime.toDateTime().timeSinceFormatted()
                        }
                    ))
                }
            }
        } else {
            vg_backup.visibility = View.GONE
        }

        /**
         * The last check shows the last time the key was used, falling back to its creation time
         */
        var doLF = false
        // doLF records whether the health check header was shown. Later it hides the header when
        // unused and removes HealthCheck from the list. The header needs a device with this
        // location type in the group.
        Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.let { deviceGroup ->
            deviceGroup.devices?.firstOrNull { it.locationType == locationType }?.let { device ->
                if (logic.isDeviceGroupComplete() && header == DeviceStatusLogic.Header.OK) {
                    doLF = true
                    val healthCheckHeader = find<ViewGroup>(R.id.vg_health_check_header)
                    healthCheckHeader.visibility = View.VISIBLE

                    try {
                        // The last use time comes first, with the creation time as the fallback; a
                        // parse failure of createdAt lands in the catch, and the date fields are
                        // then left unset.
                        val lastCheckTime = device.lastUsedAt ?: DateTime.parse(device.createdAt)
                        lastCheckTime?.let {
                            val parts = dateToParts(it)
                            healthCheckHeader.find<TextView>(R.id.tv_month).text = parts.month
                            healthCheckHeader.find<TextView>(R.id.tv_day_of_month).text = parts.dayOfMonth
                            healthCheckHeader.find<TextView>(R.id.tv_year).text = parts.year
                            healthCheckHeader.find<TextView>(R.id.tv_time).text = parts.timeOfDay
                        }
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }


                    // While the health check header is shown, the normal status views and the
                    // backup row are hidden.
                    val viewsToHide: List<View> = listOf(
                            tv_backup_text,
                            vg_backup,
                            tv_device_status,
                            tv_device_status_text
                    )
                    viewsToHide.forEach { it.visibility = View.GONE }
                    // A null needsHealthCheck counts as not needed. The button is visible in both
                    // branches; only the "needed" or "not needed" text changes.
                    if (header.needsHealthCheck == true) {
                        find<TextView>(R.id.btn_perform_hc).visibility = View.VISIBLE
                        find<TextView>(R.id.tv_header_needed).visibility = View.VISIBLE
                        find<TextView>(R.id.tv_header_not_needed).visibility = View.GONE
                    } else {
                        find<TextView>(R.id.btn_perform_hc).visibility = View.VISIBLE
                        find<TextView>(R.id.tv_header_needed).visibility = View.GONE
                        find<TextView>(R.id.tv_header_not_needed).visibility = View.VISIBLE
                    }
                    // The click listener is set again on each updateUI; this is the only place the
                    // health check action can start while the header is shown.
                    onClick(R.id.btn_perform_hc) {
                        onActionClick(DeviceStatusLogic.Action.HealthCheck)
                    }
                }
            }
        }

        // Must hide the header explicitly, since an earlier updateUI may have shown it and the
        // header state has changed since then.
        if (!doLF) {
            find<ViewGroup>(R.id.vg_health_check_header).visibility = View.GONE
        }

        /**
         * Build recycler_view list
         */
        val itemList = mutableListOf<Any>()
        // associateBy keeps sections in the order each first appears. Each section is followed by
        // all its actions, so actions end up grouped by section. Example: [A in s1, B in s2, C in
        // s1] becomes [s1, A, C, s2, B].
        list.orEmpty().associateBy { it.section }.keys.forEach {
            itemList.add(it)
            itemList.addAll(list.orEmpty().filter { action -> action.section == it })
        }

        // The health check header has its own button for this action
        if (doLF) {
            // Only the action row is dropped; its section header stays in the list.
            itemList.removeAll { it == DeviceStatusLogic.Action.HealthCheck }
        }

        // Location type "e" gets no signing history header; for every other type it goes last, and
        // fetched history rows are added after it.
        if (locationType != "e")
            itemList.add(DeviceStatusLogic.Section.SigningHistory)
        // Maps each item class to its renderer: three signing history types, sections and actions.
        // itemList holds only these classes.
        val rendererBuilder = RendererBuilder<Any>()
                .bind(DeviceStatusLogic.SigningHistoryItem.HealthCheck::class.java, DeviceStatusItemRenderer<DeviceStatusLogic.SigningHistoryItem.HealthCheck>())
                .bind(DeviceStatusLogic.SigningHistoryItem.TwoFALogin::class.java, DeviceStatusItemRenderer<DeviceStatusLogic.SigningHistoryItem.TwoFALogin>())
                .bind(DeviceStatusLogic.SigningHistoryItem.Tx::class.java, DeviceStatusItemRenderer<DeviceStatusLogic.SigningHistoryItem.Tx>())
                .bind(DeviceStatusLogic.Section::class.java, SectionHeaderRenderer())
                .bind(DeviceStatusLogic.Action::class.java, ActionItemRenderer())
        // A new adapter is set over itemList. DeviceStatusUpdateCallback later appends to this
        // same list and replaces the adapter.
        recycler_view.adapter = RVRendererAdapter(
                rendererBuilder,
                ListAdapteeCollection(itemList))

        // The signature fetch runs only when the group has a device with an id for this location
        // type. A success posts the history append to the UI thread; a failure is only logged, and
        // the list stays without history.
        Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.getDeviceByLocation(locationType)?.id?.let { deviceId ->
            repository.getDeviceSignatures(
                    deviceId,
                    { signatures ->
                        runOnUiThread { DeviceStatusUpdateCallback(itemList, this, rendererBuilder)(signatures) }
                    },
                    { logger.error("could not load device signatures") })
        }

    }

    // Some actions are handled here and never reach the logic: mark compromised, cloud backup
    // restore, health check for location type "a", and the two recovery-question actions. Every
    // other action goes to logic.onActionSelected.
    fun onActionClick(action: DeviceStatusLogic.Action) {
        if (action == DeviceStatusLogic.Action.MarkCompromised) {
            deviceRouter.onSelectMarkCompromised(deviceGroupId)
        } else if (action == DeviceStatusLogic.Action.RestoreCloudBackup) {
            backupAuthenticator.prompt()
        } else if (action == DeviceStatusLogic.Action.HealthCheck && locationType == "a") {
            // For location type "a" the health check is run by dispatching this action. Health
            // checks for other location types go to the logic.
            val dispatchedAction = MobileKeyHealthCheckAction(deviceGroupId)
            val di = showProgress(this, getString(R.string.updating_ellipse))
            // Closes the progress dialog once the dispatched action reports back and, when the check
            // passed, shows its success dialog (as ActionClickObserver does)
            lateinit var observer: Observer
            // The observer removes itself before doing anything else, so it runs once. It is
            // lateinit so the lambda can refer to itself.
            observer = Observer { _, _ ->
                dispatchedAction.deleteObserver(observer)
                runOnUiThread {
                    di.dismiss()
                    updateUI()
                    // The success dialog appears only when the dispatched action reports success;
                    // on failure the screen just refreshes, with no message.
                    if (dispatchedAction.isSuccess) healthCheckPassed()
                }
            }
            dispatchedAction.addObserver(observer)
            // The observer is added before dispatching, so a quick completion cannot be missed.
            dispatcher.dispatchHighPriority(dispatchedAction)
        } else if (action == DeviceStatusLogic.Action.ResetRecoveryQuestions) {
            DeviceRouter(this).onSelectResetRecoveryQuestions(deviceGroupId)
        } else if (action == DeviceStatusLogic.Action.CreateNewRecoveryQuestions) {
            DeviceRouter(this).onSelectCreateNewRecoveryQuestions(deviceGroupId)
        } else {
            // The logic calls onStartAction and onFinishAction around the actions it runs, and the
            // transition methods below to navigate.
            logic.onActionSelected(action)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on return from any screen, since state may have changed while this one was
        // hidden.
        updateUI()
    }

    override fun onStop() {
        super.onStop()
        // Dismisses whatever progress dialog onStartAction or the backup helpers stored in dialog.
        closeDialog()
    }

    // Replaces dialog on every start; any action other than these three leaves dialog null, with
    // no progress shown.
    override fun onStartAction(action: DeviceStatusLogic.Action) {
        // Actions without a progress message leave no dialog.
        dialog = when (action) {
            DeviceStatusLogic.Action.MarkCompromised -> showProgress(this, getString(R.string.updating_ellipse))
            DeviceStatusLogic.Action.RegenKey -> showProgress(this, getString(R.string.regenerating_key))
            DeviceStatusLogic.Action.HealthCheck -> showProgress(this, getString(R.string.performing_health_check))
            else -> {
                null
            }
        }
    }

    override fun transitionToImportKeyBackup(deviceGroupId: String, deviceId: String) {
        horizStartActivity(ImportKeyBackupActivity.intent(this, deviceGroupId, deviceId))
    }

    override fun transitionPublicKey(locationType: String, deviceGroupId: String) {
        horizStartActivity(DeviceKeysActivity.intent(this, locationType, deviceGroupId))
    }

    override fun transitionToExportKeyOptions(deviceGroupId: String, deviceId: String) {
        // The result comes back under REQUEST_BACKUP_SIGN_OUT_AND_PROMPT; onActivityResult signs
        // out and prompts again when the "signOutAndPrompt" extra is true.
        horizStartActivityForResult(ImportExportOptionsActivity.intent(this, deviceGroupId, deviceId), REQUEST_BACKUP_SIGN_OUT_AND_PROMPT)
    }

    override fun transitionToExportPrivateKey(deviceGroupId: String, deviceId: String) {
        horizStartActivity(SeedExportWarningActivity.intent(this, deviceId))
    }

    override fun transitionToRecoveryHealthCheck(deviceGroupId: String) {
        horizStartActivity(SecurityChallengeActivity.intent(this, null))
    }

    // Closes the progress dialog and redraws before the action-specific steps, so the success
    // dialog or snackbar appears over fresh content.
    override fun onFinishAction(action: DeviceStatusLogic.Action, result: Boolean?) {
        logger.debug("onFinishAction")
        closeDialog()
        updateUI()

        /**
         * Action-specific steps
         */
        if (action == DeviceStatusLogic.Action.HealthCheck) {
            // A false or null result counts as a failed health check.
            if (result == true) {
                healthCheckPassed()
            } else {
                Snackbar.make(recycler_view, R.string.health_check_failed, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    // Starts the review info request first, so the info may be ready by the time the user closes
    // the success dialog. For location type "a" the dialog also offers a backup check: a signed-in
    // user is prompted directly; otherwise BackupNotFoundActivity opens. Closing or OK leads to
    // onSuccessfulHealthCheck.
    internal fun healthCheckPassed() {
        inAppReviewRequest = manager?.requestReviewFlow();
        inAppReviewRequest?.addOnCompleteListener { task ->
            if (task.isSuccessful()) {
                inAppReviewInfo = task.result;
            } else {
                logger.error("error getting review object: ${task.exception?.safeMessage}", task.exception)
            }
        }

        // The key name is the pay key title for single-key groups; otherwise it is the title for
        // this location type. The message below uses the same name.
        val title = MessageFormat.format(
                getString(R.string.health_check_success_title),
                getString(if (isSingleKey)
                    R.string.pay_key_titlecase
                else
                    locationTypeToTitle(locationType)))

        val message = MessageFormat.format(
                getString(R.string.health_check_success_message),
                getString(if (isSingleKey)
                    R.string.pay_key_titlecase
                else
                    locationTypeToTitle(locationType)))

        if (locationType == "a") {
            alertDialog(title,
                    message,
                    R.string.check_backup,
                    {
                        if (backupAuthenticator.isSignedIn()) {
                            backupAuthenticator.prompt()
                        } else {
                            // An empty device id is passed when the group has no device with
                            // location type "a".
                            val deviceId =  Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.devices?.firstOrNull { it.locationType == "a" }?.id ?: ""
                            horizStartActivityForResult(BackupNotFoundActivity.intent(this, deviceGroupId, deviceId),
                                    REQUEST_BACKUP_NOT_FOUND)
                        }
                    },
                    R.string.close_caps,
                    {
                       onSuccessfulHealthCheck()
                    },
                    image = R.drawable.purple_circle_with_checkmark)
        } else {
            alertDialog(title,
                    message,
                    android.R.string.ok,
                    {
                        onSuccessfulHealthCheck()
                    })
        }
    }

    // Dispatches SuccessfulHealthCheckAction and, once it completes, launches the review flow only
    // if the review info has already arrived. If the request is still pending or failed, no review
    // is shown.
    internal fun onSuccessfulHealthCheck() {
        logger.debug("checking whether we should show review object")
        dispatchAndObserve(SuccessfulHealthCheckAction()) { _ ->
            this.withAppState { _ ->
                inAppReviewInfo?.let { reviewInfo ->
                    manager.launchReviewFlow(this, reviewInfo)
                }
            }
        }
    }

    // Shows a dialog naming both the key that was found and the key that was expected, but only if
    // the given id matches a device in this group; otherwise nothing is shown.
    private fun healthCheckMismatch(foundDeviceId: String?) {
        Dispatcher.instance?.appState?.let { appState ->
            appState.deviceGroupForId(deviceGroupId)?.let { deviceGroup ->
                deviceGroup.devices?.firstOrNull { it.id == foundDeviceId }?.let { foundDevice ->
                    val expectedDeviceTitle = getString(locationTypeToTitle(locationType))
                    val foundTitle = getString(locationTypeToTitle(foundDevice.locationType))
                    val title = getString(R.string.health_check_mismatch_title)
                    val message = getString(R.string.health_check_mismatch_msg_template, foundTitle, expectedDeviceTitle)
                    alertDialog(title,
                            message,
                            android.R.string.ok,
                            {},
                            image = R.drawable.ic_error_thin_icon)
                }
            }
        }
    }

    override fun finishDisplay() {
        // Lets the logic close this screen.
        finish()
    }

    override fun transitionHWReplacement(deviceGroupId: String, locationType: String) {
        // An OK result under REQUEST_CODE_LINK_NEW_INTRO makes this screen finish with OK too.
        horizStartActivityForResult(LinkNewDeviceChooserActivity.intent(this, deviceGroupId, locationType), REQUEST_CODE_LINK_NEW_INTRO)
    }

    override fun showUnknownError() {
        // The support button opens the help screen; cancel sets RESULT_CANCELED and finishes this
        // screen.
        alertDialog(R.string.error_generic_title, R.string.error_generic_msg, R.string.contact_casa_support, {
            openHelpScreen()
        }, R.string.cancel_camelcase, {
            setResult(android.app.Activity.RESULT_CANCELED);
            finish()
        }, R.drawable.ic_error_thin_icon)
    }

    override fun showNetworkError() {
        // Logs the connection flag, or an empty string when there is no app state; "try again"
        // only closes the dialog.
        val connected = Dispatcher.instance?.appState?.internetConnected ?: ""
        logger.error("connected state: {}", connected)
        alertDialog(R.string.could_not_connect, R.string.could_not_connect_msg, R.string.try_again_btn_text,
                {}, image = R.drawable.ic_error_thin_icon)
    }

    override fun transitionHealthCheck(deviceId: String, signingUser: BaseUser?) {
        deviceRouter.onSelectStartHealthCheck(deviceId, signingUser)
    }

    override fun showNeedsBackup() {
        // The call-to-action button opens the system settings screen; cancel does nothing.
        alertDialog(R.string.needs_backup_title,
                R.string.needs_backup_message,
                R.string.needs_backup_cta,
                { startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) },
                R.string.cancel_camelcase,
                {},
                R.drawable.ic_error_thin_icon)
    }

    override fun showBackupDetails(lastBackupTime: DateTime) {
        // Prints the backup time in the full date-time style of the current locale.
        val formatter = DateTimeFormat.fullDateTime()
        alertDialog(
            getString(R.string.backup_ok_title),
            MessageFormat.format(
                getString(R.string.backup_ok_message_template),
                formatter.print(lastBackupTime)),
            android.R.string.ok,
            {})
    }

    override fun transitionToSecurityQuestions() {
        // Uses the same request code as hardware replacement, so an OK result here also finishes
        // this screen with OK.
        horizStartActivityForResult(
                intentFor<SecurityQuestionInfoActivity>(),
                REQUEST_CODE_LINK_NEW_INTRO)
    }

    override fun transitionToPhotoSecuritySetup() {
        horizStartActivity(
                intentFor<PhotoVerificationSetupInfoActivity>())
    }

    override fun transitionToAssignKeyManager(deviceGroupId: String, locationType: String, deviceGroupPermission: DeviceGroup.Permission?) {
        // REQUEST_CODE_DEFAULT has no branch of its own in onActivityResult, so it falls to the
        // else branch, which redraws the screen.
        horizStartActivityForResult(
                AssignKeyManagerActivity.intent(this, deviceGroupId, locationType, true, deviceGroupPermission),
                REQUEST_CODE_DEFAULT)
    }

    override fun transitionToAccountExpiration() {
        this.displayAccountExpirationBlock()
    }

    override fun successfulAuth() {
        // A successful sign-in is only logged; the work continues in onSyncerCreate.
        logger.info("successful gdrive auth")
    }

    // A failed sign-in routes to BackupNotFoundActivity; if the user chooses to save a backup
    // there, the RESULT_SAVE_BACKUP result prompts for sign-in again.
    override fun authFailure(e: Exception) {
        logger.error(e?.safeMessage, e)
        val deviceId = Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.devices?.firstOrNull { it.locationType == "a" }?.id ?: ""
        horizStartActivityForResult(
                BackupNotFoundActivity.intent(this, deviceGroupId, deviceId),
                REQUEST_BACKUP_NOT_FOUND
        )
    }

    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        // Runs on an IO thread. It asks the logic which mobile key step is pending and starts
        // either a restore or a backup check; any other answer does nothing.
        coroutineScope.launch(Dispatchers.IO) {
            when (logic.mobileKeyHealthCheckAction()) {
                DeviceStatusLogic.Action.RestoreCloudBackup -> {
                    syncerCreatedForRestoreBackup(backupSyncer)
                }
                DeviceStatusLogic.Action.HealthCheck -> {
                    syncerCreatedForHealthCheck(backupSyncer)
                }
                else -> {
                }
            }
        }
    }

    private fun syncerCreatedForHealthCheck(backupSyncer: BackupSyncer) {
        // The progress dialog goes on Main and the check on IO as two separate launches, so the
        // check may start before the dialog is shown.
        coroutineScope.launch(Dispatchers.Main) {
            dialog = showProgress(this@DeviceStatusActivity, getString(R.string.checking_backup))
        }
        coroutineScope.launch(Dispatchers.IO) {
            checkBackupForHealthCheck(this@DeviceStatusActivity, backupSyncer)
        }
    }

    internal fun onBackupKey(backupSyncer: BackupSyncer) {
        // Shows the dialog straight away, without switching to Main, so callers must be on the UI
        // thread; the backup itself runs on IO.
        dialog = showProgress(this, getString(R.string.backing_up_seed_phrase))
        coroutineScope.launch(Dispatchers.IO) {
            runBackupKey(backupSyncer)
        }
    }

    private fun syncerCreatedForRestoreBackup(backupSyncer: BackupSyncer) {
        // Same pattern as the health check path: the dialog is shown on Main and the restore runs
        // in parallel on IO.
        coroutineScope.launch(Dispatchers.Main) {
            dialog = showProgress(this@DeviceStatusActivity, getString(R.string.restoring_backup))
        }
        coroutineScope.launch(Dispatchers.IO) {
            restoreBackupKey(this@DeviceStatusActivity, backupSyncer)
        }
    }

    // The first matching branch wins, and only the else branch redraws and calls super. Example:
    // REQUEST_CODE_HEALTH_CHECK with RESULT_CANCELED matches neither health check branch and so
    // lands in else.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_BACKUP_PROMPT -> {
                backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)
            }
            requestCode == REQUEST_BACKUP_SIGN_OUT_AND_PROMPT -> {
                // Without the extra, or with it false, this result does nothing.
                if (data?.getBooleanExtra("signOutAndPrompt", false) == true) {
                    backupAuthenticator.signOut()
                    backupAuthenticator.prompt()
                }
            }
            requestCode == REQUEST_CODE_HEALTH_CHECK && resultCode == Activity.RESULT_OK -> {
                healthCheckPassed()
                updateUI()
            }
            requestCode == REQUEST_CODE_HEALTH_CHECK && resultCode == RESULT_HEALTH_CHECK_MISMATCH -> {
                // Passes the returned extra to healthCheckMismatch as the id of the device that
                // was found.
                healthCheckMismatch(data?.getStringExtra("location_type"))
                updateUI()
            }
            requestCode == REQUEST_CONFIRM_MARK_COMPROMISED && resultCode == Activity.RESULT_OK -> {
                logic.onActionSelected(DeviceStatusLogic.Action.MarkCompromised)
            }
            requestCode == REQUEST_BACKUP_NOT_FOUND && resultCode == RESULT_SAVE_BACKUP -> {
                backupAuthenticator.prompt()
            }
            requestCode == REQUEST_CODE_LINK_NEW_INTRO && resultCode == Activity.RESULT_OK -> {
                finishWithOK()
            }
            else -> {
                updateUI()
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    // Falls back to the generic mobile key text when app state, the group, the user tier or the
    // name lookup yields null.
    private fun mobileDeviceName(): String =
        this.letAppState {
            safeLet(it.deviceGroupFromId(deviceGroupId), it.user?.tier, mobileDeviceNameOfGroup) ?: getString(R.string.mobile_key)
        } ?: getString(R.string.mobile_key)

    // Runs on store updates. The primary button is shown only when the composite says the recovery
    // data request can be cancelled, and a null composite hides it; then the screen is redrawn.
    override fun render() {
        withAppState { _ ->
            btnPrimary.visibility = if (Dispatcher.deviceStatusComposite?.canCancelRecoveryDataRequest(deviceGroupId, locationType) == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
            updateUI()
        }
    }

    // One renderer class serves all three signing history types, and render branches on the
    // runtime type.
    class DeviceStatusItemRenderer<T: DeviceStatusLogic.SigningHistoryItem>: Renderer<T>() {
        var dateTextView: TextView? = null
        var title: TextView? = null
        var subtitle: TextView? = null

        /**
         * Throws when the inflater is null, instead of returning a null view.
         */
        override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?) =
                inflater?.inflate(R.layout.item_sig_history, parent, false)
                        ?: throw IllegalArgumentException("inflater was null")

        override fun setUpView(rootView: View?) {
            dateTextView = rootView?.find<TextView>(R.id.date)
            subtitle = rootView?.find<TextView>(casa.keymaster.R.id.tv_subtitle)
            title = rootView?.find<TextView>(casa.keymaster.R.id.tv_title)
        }

        override fun hookListeners(rootView: View) {
        }

        override fun render() {
            // Null content clears the row, so a recycled view shows no old text.
            val content = content as DeviceStatusLogic.SigningHistoryItem?
            if (content != null) {
                dateTextView?.text = toPrettyShortDate(content.dateTime)

                title?.text = when (content) {
                    is DeviceStatusLogic.SigningHistoryItem.TwoFALogin -> {
                        title?.context?.getString(R.string.two_factor_login)
                    }
                    is DeviceStatusLogic.SigningHistoryItem.HealthCheck -> {
                        title?.context?.getString(R.string.health_check)
                    }
                    is DeviceStatusLogic.SigningHistoryItem.Tx -> {
                        // With a coin, the title reads "Sent CODE (amount CODE)", and a null
                        // amount is shown as zero; without a coin, it falls back to the plain
                        // "sent" text.
                        val coin = content.coin
                        if (coin != null) {
                            val amount = content.amount ?: BigInteger.valueOf(0L)
                            val btcAmount = CurrencyFormatter.format(amount, coin)
                            "Sent ${coin.shortCode} (${btcAmount} ${coin.shortCode})"
                        } else {
                            title?.context?.getString(R.string.sent_titlecase)
                        }
                    }
                    else -> null
                }

                // Health checks and 2FA logins show success or pending, depending on their flag;
                // transactions show their address.
                subtitle?.text = when (content) {
                    is DeviceStatusLogic.SigningHistoryItem.HealthCheck -> {
                        if (content.success) {
                            subtitle?.context?.getString(R.string.success_titlecase)
                        } else {
                            subtitle?.context?.getString(R.string.pending_titlecase)
                        }
                    }
                    is DeviceStatusLogic.SigningHistoryItem.TwoFALogin -> {
                        if (content.success) {
                            subtitle?.context?.getString(R.string.success_titlecase)
                        } else {
                            subtitle?.context?.getString(R.string.pending_titlecase)
                        }
                    }
                    is DeviceStatusLogic.SigningHistoryItem.Tx -> {
                        content.address
                    }
                    else -> null
                }
            } else {
                // Clearing matters because renderers are reused for other rows.
                dateTextView?.text = null
                title?.text = null
                subtitle?.text = null
            }
        }
    }

    // The header text is written only when the inflated root is a TextView.
    class SectionHeaderRenderer : Renderer<DeviceStatusLogic.Section> () {
        override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?) =
                inflater?.inflate(R.layout.item_device_status_header, parent, false)
                        ?: throw IllegalArgumentException("inflater was null")
        override fun setUpView(rootView: View){}
        override fun hookListeners(rootView: View){}
        override fun render(){
            // The header is written only when the root view is a TextView.
            safeLet(content, rootView as? TextView, renderHeader)
        }
    }

    // Declared inner so that clicks can reach the activity's onActionClick and render can pass the
    // activity itself.
    inner class ActionItemRenderer : Renderer<DeviceStatusLogic.Action>() {
        override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?) =
            inflater?.inflate(R.layout.item_device_status_action, parent, false)
                ?: throw IllegalArgumentException("inflater was null")

        override fun setUpView(rootView: View) {}

        /**
         * Clicks on rows whose content is null do nothing.
         */
        override fun hookListeners(rootView: View) {
            rootView.setOnClickListener {
                // Clicks take the same route as the health check header button.
                content?.let { onActionClick(it) }
            }
        }

        override fun render() {
            // Nothing is drawn unless the content and both the text and subtext views are
            // non-null.
            safeLet(content, rootView.findViewById<TextView>(R.id.text), rootView.findViewById<TextView>(R.id.subtext),
                renderAction(this@DeviceStatusActivity))
        }
    }
}
