/*
 * Shows a waiting screen while a new hardware device is linked to a device group, then moves to a
 * success screen once its key arrives. On first creation it asks the repository to send a link
 * email, stores the returned device and starts the shared poller. A recreated screen only restarts
 * the poller. Each render looks for the matching device's xpub in app state. When the xpub is
 * found, it stops polling, dispatches KeysetGroupsUpdatedAction, returns RESULT_OK and finishes.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationTypeToName
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.resendHWLinkEmail
import casa.keys.vault.toolbox.DevicesPoller
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.noNetworkDialog
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.share
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LinkNewDeviceProgress : ReduxBaseActivity() {

    /**
     * These three extras must be supplied through intent() below; if one is absent, the String
     * cast throws on first access.
     */
    val deviceGroupId by lazy {
        intent.extras?.get("device_group_id") as String
    }
    val locationType by lazy {
        intent.extras?.get("location_type") as String
    }
    val deviceType by lazy {
        intent.extras?.get("device_type") as String
    }
    val btnPrimary by lazy { find<Button>(casa.keymaster.R.id.btn_primary) }
    @Inject
    lateinit var repository: Repository
    @Inject
    lateinit var devicesPoller: DevicesPoller

    /**
     * Set only in the email-send success callback and not restored on recreation, so after a
     * rotation the primary button does nothing.
     */
    var device: DeviceGroup.Device? = null

    /**
     * Moves to the UI thread before showing the error, so the repository may call it from any
     * thread.
     */
    val onFailure: (Exception) -> Unit = { e ->
        logger.error(e.message, e)
        runOnUiThread { commonErrorHandler(e) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        (applicationContext as DependencySupplier.CanInject).inject(this)
        setContentView(R.layout.activity_link_new_device_progress)
        find<TextView>(R.id.title).text = getString(R.string.waiting_for_key_from_device, getString(locationTypeToName(locationType)))

        setupForDarkBackgroundWizard()

        // send email
        if (savedInstanceState == null) {
            // Sending only when savedInstanceState is null keeps a recreated screen from emailing
            // again.
            val state = appState
            if (state != null && state.internetConnected) {
                // Polling starts only after this success callback, so no device is looked for
                // until the email has gone out.
                repository.postSendLinkEmail(deviceGroupId, locationType, deviceType, {
                    device = it
                    onEmailSent()
                }, onFailure)
            } else {
                // Without a connection, nothing is sent and the poller is never started.
                noNetworkDialog()
            }
        } else {
            logger.debug("not sending link email, already sent")
            devicesPoller.start()
        }

        // listen for primary button press
        btnPrimary.setOnClickListener {
            // The first press swaps in a new listener when a link exists, so later presses share
            // the link. The same first press still resends the email below; the second press only
            // shares.
            device?.link?.let { link ->
                btnPrimary.textResource = R.string.send_export_link_titlecase
                btnPrimary.setOnClickListener {
                    share(link, getString(R.string.export_link_titlecase))
                    Toast.makeText(this, R.string.share_link_and_open_on_comp, Toast.LENGTH_LONG).show()
                }
            }
            device?.id?.let { id ->
                withIOProgressDialog {
                    try {
                        repository.resendHWLinkEmail(id)
                        main { Snackbar.make(it, R.string.email_sent, Snackbar.LENGTH_SHORT).show() }
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                        main { commonErrorHandler(e) }
                    }

                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        update(null, null)
    }

    override fun render() {
        // Because success calls finish, this guard also stops a later state update from starting
        // the success screen twice.
        if (!isDestroyed && !isFinishing) {
            // Walks from the group with deviceGroupId to its first device with this locationType.
            // Any null along the way leaves deviceXpub null and keeps the screen waiting.
            val deviceXpub = appState
                    ?.deviceGroups
                    ?.firstOrNull { dg -> dg.id == deviceGroupId }
                    ?.devices
                    ?.firstOrNull { it.locationType == locationType }
                    ?.xpub
            if (deviceXpub != null) {
                // acquired device
                logger.info("key gen done for $locationType")

                // The poller is shared, so it is stopped before this screen leaves.
                devicesPoller.stop()

                // mixpanel
                (application as casa.keys.vault.Application).trackMixPanelEvent("Hardware Key Set Up")
                (application as casa.keys.vault.Application).trackBranchEvent("device.hardwareKeySetUp")
                // tell everyone about your new keysets
                Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())

                // Set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                trnasitionToSuccess()
            }
        }
    }

    private fun trnasitionToSuccess() {
        // Finishes first, then applies the slide animation, then opens the success screen with the
        // got-it button.
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

        horizStartActivity(
                GenericSuccessActivity.intent(
                        this,
                        R.string.you_successfully_setup_hardware,
                        null,
                        R.string.got_it
                )
        )
    }

    override fun onDestroy() {
        // Stops polling if the activity closes before a key arrives; a screen that is only
        // recreated keeps the shared poller running for its new instance.
        if (isFinishing) devicesPoller.stop()
        super.onDestroy()
    }

    fun onEmailSent() {
        devicesPoller.start()
    }

    companion object {

        val logger: Logger = LoggerFactory.getLogger(LinkNewDeviceProgress::class.java)

        fun intent(
                context: Context,
                deviceGroupId: String,
                locationType: String,
                deviceType: String
        ): Intent {
            // These keys must match the ones read by the lazy properties above.
            return AnkoInternals.createIntent(context, LinkNewDeviceProgress::class.java, arrayOf(
                    ("device_group_id" to deviceGroupId),
                    ("location_type" to locationType),
                    ("device_type" to deviceType)
            ))
        }
    }
}
