/*
 * Waits for a recipient to connect a hardware key to a device group. On first creation it asks the
 * repository to email a link and starts the injected devices poller once the send succeeds. On
 * recreation it only restarts polling. Each render looks in app state for the device in this group
 * whose location type matches. Once that device has an xpub, it stops the poller, dispatches a
 * keyset-groups update, opens the success screen and finishes. Back press and the primary button
 * both leave through done, which restarts to the home screen.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationTypeToTitle
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.toolbox.DevicesPoller
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.onSendEmail
import casa.keys.vault.util.restartToHomeActivity
import casa.keys.vault.util.withAppState
import javax.inject.Inject
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ConnectHWKeyActivity : ReduxBaseActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ConnectHWKeyActivity::class.java)

        /**
         * All four values are passed as string extras and are read back under the same keys by the
         * lazy properties below.
         */
        fun intent(
                context: Context,
                deviceGroupId: String,
                locationType: String,
                deviceType: String,
                email: String): Intent =
                AnkoInternals.createIntent(context, ConnectHWKeyActivity::class.java, arrayOf(
                        "device_group_id" to deviceGroupId,
                        "location_type" to locationType,
                        "device_type" to deviceType,
                        "email" to email))
    }

    @Inject
    lateinit var devicesPoller: DevicesPoller

    @Inject
    lateinit var repository: Repository

    /**
     * As with the other extras, the first access throws if the extra is absent, because the null
     * result cannot be cast to String.
     */
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }

    val locationType by lazy { intent.extras?.get("location_type") as String }

    val email by lazy { intent.extras?.get("email") as String }

    val deviceType by lazy { intent.extras?.get("device_type") as String }

    var device: DeviceGroup.Device? = null

    val titleView: TextView by lazy { find<TextView>(casa.keymaster.R.id.tv_title) }
    val subtitle: TextView by lazy { find<TextView>(casa.keymaster.R.id.tv_subtitle) }

    /**
     * Logs the exception, then moves onto the UI thread before showing it, since the repository
     * may call this from elsewhere.
     */
    private val onFailure: (Exception) -> Unit = {
        logger.error(it.message, it)
        runOnUiThread { commonErrorHandler(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.activity_connect_hw_key)
        // The location type is turned into a title string resource and placed into the
        // waiting-message template.
        titleView.text = getString(R.string.waiting_for_to_connect_the_key_template,
                getString(locationTypeToTitle(locationType)))
        subtitle.text = getString(R.string.we_ve_sent_email_to_recipient_template, email)

        // The saved state is null only on first creation, so the email is sent once per flow; a
        // recreated screen, for example after a rotation, resumes polling instead of sending
        // again.
        if (savedInstanceState == null) {
            repository.postSendLinkEmail(deviceGroupId, locationType, deviceType,
                    {
                        // The repository returns the device record, and polling begins only after
                        // the send has succeeded.
                        device = it
                        onEmailSent()
                    },
                    onFailure)
        } else {
            logger.debug("not sending link email, already sent")
            devicesPoller.start()
        }
    }

    /**
     * Leaving this screen goes back to the home screen rather than to the previous activity.
     */
    fun done() {
        restartToHomeActivity()
    }

    override fun onResume() {
        super.onResume()
         update(null, null)
    }

    /**
     * Stops polling when the screen closes, so no device updates arrive for it; a screen that is
     * only recreated keeps the shared poller running for its new instance.
     */
    override fun onDestroy() {
        if (isFinishing) devicesPoller.stop()
        super.onDestroy()
    }

    override fun onBackPressed() {
        done()
    }

    fun onEmailSent() = devicesPoller.start()

    override fun render() {

        // The click handlers are bound again on each render so that the secondary button uses the
        // user's current tier from state.
        withAppState { state ->
            onClick(R.id.btn_secondary) { onSendEmail(state.user?.tier) }

            onClick(casa.keymaster.R.id.btn_primary) { done() }

            // Skipping a screen that is finishing keeps a late render from opening the success
            // screen a second time after finish has been called.
            if (!isDestroyed && !isFinishing) {
                // The key counts as connected once the matching device in this group has an xpub;
                // the poller is stopped, the success screen opened and this screen closed.
                state.deviceGroups?.find { it.id == deviceGroupId }?.devices?.find {
                    it.locationType == locationType
                }?.xpub?.also {
                    logger.info("key gen done for $locationType")
                    devicesPoller.stop()

                    // The safe call skips the dispatch if no dispatcher instance exists.
                    Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())

                    startActivity(ConnectHWKeySuccessActivity.intent(this, locationType))
                    finish()
                }
            }
        }
    }
}
