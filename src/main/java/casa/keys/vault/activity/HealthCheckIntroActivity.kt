/*
 * Starts a health check for a device. Tapping the primary button dispatches PostHealthCheckAction
 * inside an IO progress dialog and observes the outcome. On success, it opens the cosigner success
 * screen when a signing user arrived in the extras, and the progress screen otherwise. Whichever
 * child screen was opened, its result is copied onto this activity, which then finishes. The
 * extras are written by the companion intent() and read back through the lazy fields.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.model.BaseUser
import casa.keys.vault.redux.impl.action.PostHealthCheckAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory
import javax.inject.Inject
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_CODE_HEALTH_CHECK

class HealthCheckIntroActivity : ReduxHorizontalTransitionActivity() {
    override fun render() {}

    @Inject lateinit var repository: Repository

    val deviceId by lazy { intent.extras?.get("device_id") as String }
    val deviceType by lazy { intent.extras?.get("device_type") as String? }
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    val locationType by lazy { intent.extras?.get("location_type") as String }
    /**
     * Null when the user_json extra is absent. That null is what selects the plain layout and the
     * progress-screen path.
     */
    val signingUser by lazy {
        intent?.extras?.get("user_json")?.let {
            JsonParser.deserialize(it as String, BaseUser::class) as BaseUser?
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)

        // A cosigner check gets its own layout and instructions naming the cosigner's email.
        // Otherwise the plain intro layout is used.
        signingUser?.let {
            setContentView(R.layout.activity_health_check_intro_cosigner)
            find<TextView>(R.id.subtext).text = getString(
                    R.string.sign_a_message_instructions_cosigner,
                    it.email
            )
        } ?: setContentView(R.layout.activity_health_check_intro)
        setupForDarkBackgroundWizard()
        onClick(casa.keymaster.R.id.btn_primary) {
            withIOProgressDialog(R.string.sending_ellipse) {
                postHealthCheck(deviceId)
            }
        }
    }

    private fun postHealthCheck(
            deviceId: String
    ) {
        // The callback may receive other action types, so the safe cast drops them. Only the
        // success and failure states are acted on; any other state of this action is ignored.
        dispatcher.dispatchAndObserve(
                PostHealthCheckAction(deviceId, deviceType)
        ) { action ->
            (action as? PostHealthCheckAction)?.let {
                if (it.isSuccess) {
                    logger.debug("signature request created")
                    // Inside this block `it` is the BaseUser. In the `run` branch below, `it`
                    // again refers to the PostHealthCheckAction, which supplies sig.
                    signingUser?.let {
                        horizStartActivityForResult(
                                HealthCheckCosignerSuccessActivity.intent(
                                        this,
                                        it.email,
                                        it.displayName
                                ), REQUEST_CODE_DEFAULT
                        )
                    } ?: run {
                        horizStartActivityForResult(
                                HealthCheckProgressActivity.intent(
                                        this,
                                        deviceId,
                                        it.sig?.id ?: "",
                                        it.sig?.link,
                                        deviceType
                                ),
                                REQUEST_CODE_HEALTH_CHECK
                        )
                    }
                } else if (it.isFailure) {
                    // Failure is only logged, so the user stays on this screen and can tap the
                    // button again.
                    logger.error("signature request failure")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both request codes forward the child's result code and data unchanged, then finish. The
        // return skips the super call, which only handles other request codes.
        when (requestCode) {
            REQUEST_CODE_DEFAULT -> {
                setResult(resultCode, data)
                finish()
                return
            }

            REQUEST_CODE_HEALTH_CHECK -> {
                setResult(resultCode, data)
                finish()
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * A null user leaves user_json null, which sends the screen down the self-check path.
         * deviceType defaults to null and is passed through to the action.
         */
        fun intent(
                context: Context,
                deviceId: String,
                deviceGroupId: String,
                locationType: String,
                user: BaseUser?,
                deviceType: String? = null
        ) = context.intentFor<HealthCheckIntroActivity>(
                "device_id" to deviceId,
                "device_group_id" to deviceGroupId,
                "location_type" to locationType,
                "user_json" to user?.let { JsonParser.serialize(it) },
                "device_type" to deviceType
        )

        val logger = LoggerFactory.getLogger(HealthCheckIntroActivity::class.java)
    }
}
