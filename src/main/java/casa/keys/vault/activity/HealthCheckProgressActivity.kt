/*
 * Runs the waiting step of a key health check: it asks the server to request a signature from one
 * device, then watches that signature until signed data arrives. onCreate reads the intent extras,
 * restores the shareable link and builds a SignaturePoller for sigId. onResume starts the poller
 * and onPause stops it. The primary button posts PostHealthCheckAction. When a signed signature
 * comes back, the activity refreshes recovery data and device groups, reports whether the expected
 * device signed, and finishes.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.PostHealthCheckAction
import casa.keys.vault.redux.impl.action.RefreshRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.toolbox.SignaturePoller
import casa.keys.vault.util.inject
import casa.keys.vault.util.setupForDarkBackgroundWizard
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.share
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.RESULT_HEALTH_CHECK_MISMATCH

class HealthCheckProgressActivity : ReduxHorizontalTransitionActivity() {

    companion object {

        val logger: Logger = LoggerFactory.getLogger(HealthCheckProgressActivity::class.java)

        /**
         * Builds the launch intent. The keys must match those read by the lazy properties and by
         * onCreate; link and deviceType may be null.
         */
        fun intent(context: Context,
                   deviceId: String,
                   sigId: String,
                   link: String?,
                   deviceType: String?): Intent {

            return context.intentFor<HealthCheckProgressActivity>(
                "device_id" to deviceId,
                "sig_id" to sigId,
                "link" to link,
                "device_type" to deviceType
            )
        }
    }

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    lateinit var sigPoller: SignaturePoller

    val deviceType: String? by lazy {
        intent.extras?.get("device_type") as String?
    }

    /**
     * Casting a missing extra to non-null String throws on first access, so callers must always
     * supply device_id and sig_id.
     */
    val deviceId: String by lazy {
        intent.extras?.get("device_id") as String
    }

    val sigId: String by lazy {
        intent.extras?.get("sig_id") as String
    }

    val btnPrimary: Button by lazy {
        findViewById<Button>(casa.keymaster.R.id.btn_primary)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.activity_health_check_progress)
        setupForDarkBackgroundWizard()

        // The saved value is preferred over the intent extra, so a link learned from the poller
        // survives activity recreation.
        link = savedInstanceState?.getString("link") ?: intent.extras?.get("link") as String?

        sigPoller = SignaturePoller(sigId, repository, { sig: CasaTx.Transaction.Signature ->

            link = sig.link ?: link

            // Only a signature with signed data ends the flow; an unsigned one changes nothing
            // except the link.
            if (sig.signedData != null) {
                // we're good
                Dispatcher.instance?.dispatch(RefreshRecoveryDataResetAction())
                // The result is set and the activity finished inside the observer of
                // UpdateDeviceGroupsAction, not right after the signature arrives.
                Dispatcher.instance?.dispatchAndObserve(UpdateDeviceGroupsAction(), {

                    // If the signing key belongs to the expected device, the result is RESULT_OK.
                    // Otherwise it is a mismatch carrying the signer's device id, possibly null,
                    // under "location_type".
                    if (sig.key?.deviceId == deviceId) {
                        setResult(Activity.RESULT_OK)
                    } else {
                        setResult(RESULT_HEALTH_CHECK_MISMATCH,
                            intentFor<Any>(
                                "location_type" to sig.key?.deviceId
                            ))
                    }
                    finish()
                })

            }

        }, { e: Exception -> logger.error(e.message, e) }
        )

        // On the first tap, the button is relabelled. If a link is known, this listener is
        // replaced, so later taps share the link instead of posting again. With no link, each tap
        // posts a new request.
        btnPrimary.setOnClickListener { view ->
            (view as TextView).textResource = R.string.send_signing_health_check_link_titlecase

            link?.let { l ->
                view.setOnClickListener {
                    share(l, getString(R.string.health_check_signing_link))
                    Toast.makeText(this, R.string.share_link_and_open_on_comp, Toast.LENGTH_LONG).show()
                }
            }

            // A successful post shows a snackbar; a failure is only logged.
            dispatcher.dispatchAndObserve(PostHealthCheckAction(deviceId, deviceType), { action ->
                when (action) {
                    is PostHealthCheckAction -> when {
                        action.isSuccess -> {
                            logger.debug("signature request created")
                            Snackbar.make(view, R.string.email_sent, Snackbar.LENGTH_SHORT).show()
                        }
                        action.isFailure -> {
                            logger.error("signature request failure")
                        }
                    }
                }

            })
        }
    }

    override fun onResume() {
        super.onResume()
        // sigPoller is assigned in onCreate, which always runs before onResume, so the lateinit is
        // set here.
        sigPoller.start()
    }

    override fun onPause() {
        super.onPause()
        sigPoller.stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The link is stored before calling super so it goes into the saved bundle.
        outState.putString("link", link)
        super.onSaveInstanceState(outState)
    }

    var link: String? = null

    /**
     * Nothing is rendered from the store; all UI updates happen in callbacks.
     */
    override fun render() {}
}
