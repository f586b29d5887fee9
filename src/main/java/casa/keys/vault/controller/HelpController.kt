/*
 * Builds a Conductor help screen whose contact options depend on the signed-in user's tier.
 * onCreateView inflates the layout, injects the dependencies and wires each button. updateUI runs
 * again on attach and on every activity resume, refreshing the voice-call status against Eastern
 * business hours and showing or hiding the call and email rows. The lockdown button leads, by
 * tier, to a confirm dialog or a bottom sheet, then to lockdownAccount, which confirms
 * credentials, sends the lockdown request and then shows a status window and logs out. A returned
 * email-send result is answered with a confirmation dialog.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import casa.keys.vault.AppController
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.toolbox.isEasternBusinessHours
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showGoldEmergencyLockdownBottomSheet
import casa.keys.vault.util.inject
import casa.keys.vault.util.onSendEmail
import casa.keys.vault.util.openSupportDialer
import com.bluelinelabs.conductor.Controller
import com.github.browep.dsdi.DependencySupplier
import io.branch.referral.Branch
import javax.inject.Inject
import org.jetbrains.anko.browse
import org.jetbrains.anko.textColor
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_HELP_EMAIL_SEND

/**
 * The class and several members are open, so a subclass can swap the layout, the repository or the
 * UI refresh.
 */
@DependencySupplier.HasInjectees
open class HelpController : Controller() {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(HelpController::class.java)
    }

    /**
     * The injected fields are only set by the inject call in onCreateView; touching them before
     * that throws an uninitialized-property exception.
     */
    @Inject
    lateinit var appController: AppController

    @Inject
    lateinit var appState: AppState

    @Inject
    open lateinit var repository: Repository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(layoutRes, container, false)
        // Injection must come before appState is read just below, since the lateinit fields are
        // still unset until then.
        inflater.context.inject(this)

        val user = appState.user

        // The tier is read at tap time, and the tap does nothing unless the activity is a
        // BaseActivity.
        view.findViewById<View>(R.id.send_email).setOnClickListener {
            (activity as? BaseActivity)?.run {
                onSendEmail(appState.user?.tier)
            }
        }
        view.findViewById<View>(R.id.vg_emergency_call).setOnClickListener {
            onEmergencyCall()
        }
        view.findViewById<View>(R.id.vg_voice_call).setOnClickListener {
            onBookCall()
        }

        view.findViewById<View>(R.id.btn_lockdown).run {
            setOnClickListener {
                onLockdownClick()
            }
            // Computed once from the user read at creation: Silver hides the button, while any
            // other tier or a null user shows it, though onLockdownClick ignores a null or
            // unlisted tier.
            visibility = if (user?.tier == User.Tier.Silver) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        view.findViewById<View>(R.id.read_faq).setOnClickListener {
            onReadTheFaq()
        }
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Running on both attach and resume means the screen is rechecked after the user returns
        // from another app, for example once business hours have ended.
        activity?.run {
            updateUI(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        updateUI(activity)
    }

    open fun updateUI(activity: Activity) {
        // Every lookup is null-safe, so a call while the view is detached or destroyed changes
        // nothing.
        val voiceStatusView = view?.findViewById<TextView>(R.id.voice_status)
        val voiceCtaView = view?.findViewById<TextView>(R.id.voice_cta)

        // The time is taken once per call, so the status stays fixed while the screen remains open
        // and only changes on the next attach or resume.
        val now = DateTime.now()

        if (now.isEasternBusinessHours()) {
            voiceStatusView?.text = activity.getString(R.string.avail_9_am_5_pm_est)
            voiceCtaView?.text = activity.getString(R.string.tap_to_call)
            voiceStatusView?.textColor = activity.getColor(R.color.light_green)
        } else {
            voiceStatusView?.text = activity.getString(R.string.offline)
            voiceCtaView?.text = activity.getString(R.string.urgent_only)
            voiceStatusView?.textColor = activity.getColor(R.color.text_grey)
        }

        view?.findViewById<View>(R.id.vg_emergency_call)?.run {
            // Emergency and voice rows show only for Diamond and Platinum; the email row below
            // also allows Gold, so Silver or no user hides all three.
            visibility = when (appState.user?.tier) {
                User.Tier.Diamond, User.Tier.Platinum -> View.VISIBLE
                else -> View.GONE
            }
        }

        view?.findViewById<View>(R.id.vg_voice_call)?.run {
            visibility = when (appState.user?.tier) {
                User.Tier.Diamond, User.Tier.Platinum -> View.VISIBLE
                else -> View.GONE
            }
        }
        view?.findViewById<View>(R.id.send_email)?.run {
            visibility = when (appState.user?.tier) {
                User.Tier.Diamond,
                User.Tier.Platinum,
                User.Tier.Gold -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    private fun onEmergencyCall() {
        activity?.run {
            // A failure to open the dialer is only logged; the user sees nothing.
            try {
                openSupportDialer("+1(555)555-0100")
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

    private fun onBookCall() {
        activity?.run {
            browse("https://contact.vault.example/registration")
        }
    }

    private fun onLockdownClick() {
        activity?.run {
            // Platinum and Diamond confirm through a dialog, Gold through a bottom sheet; any
            // other tier or a null user gets no response.
            when (appState.user?.tier) {
                User.Tier.Platinum,
                User.Tier.Diamond -> {
                    alertDialog(
                        getString(R.string.emergency_lockdown_alert_title),
                        getString(R.string.emergency_lockdown_alert_message),
                        R.string.emergency_lockdown_alert_pos, {
                            // With no cached id, the user is fetched from the repository and the
                            // fetched id is used; a fetch error is only logged and no lockdown
                            // happens.
                            appState.user?.id?.let {
                                lockdownAccount(it)
                            } ?: run {
                                repository.getUser(
                                    {
                                        lockdownAccount(it.id)
                                    },
                                    {
                                        logger.error(it.message, it)
                                    },
                                )
                            }
                        },
                        R.string.emergency_lockdown_alert_neg, {
                            // cancelled
                        },
                    )
                }
                User.Tier.Gold -> {
                    showGoldEmergencyLockdownBottomSheet(this) {
                        appState.user?.id?.let {
                            lockdownAccount(it)
                        } ?: run {
                            repository.getUser(
                                {
                                    lockdownAccount(it.id)
                                },
                                {
                                    logger.error(it.message, it)
                                },
                            )
                        }
                    }
                }
                else -> {}
            }
        }
    }

    private fun onReadTheFaq() {
        activity?.run {
            browse("https://support.vault.example/hc/en-us")
        }
    }

    /**
     * Does nothing unless the activity is a ReduxBaseActivity, and the lockdown request is only
     * sent after confirmUserCreds calls back.
     */
    fun lockdownAccount(userId: String) {
        (activity as? ReduxBaseActivity)?.let { reduxActivity ->
            reduxActivity.confirmUserCreds({
                // The status window and the logout run once the lockdown request is answered,
                // whatever its outcome; a failure is only logged.
                val showStatusAndLogout = {
                    appController.showLockdownStatusWindow()
                    reduxActivity.actionProgress(LogoutAction(true)) { _, deleteAction ->
                        Branch.getInstance().logout()
                        return@actionProgress deleteAction.isDone
                    }
                }
                repository.putAccountLockdown(userId, { showStatusAndLogout() }, {
                    logger.error(it.message, it)
                    showStatusAndLogout()
                })
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for the help-email request shows the dialog; a cancelled email
        // or any other request goes to the superclass.
        if (requestCode == REQUEST_HELP_EMAIL_SEND && resultCode == Activity.RESULT_OK) {
            activity?.run {
                alertDialog(
                    getString(R.string.support_email_sent_title),
                    getString(R.string.support_email_sent_message),
                )
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Read once in onCreateView; an overriding layout must still contain every id looked up there,
     * or setting a click listener on the missing view throws.
     */
    open val layoutRes: Int
        get() = R.layout.controller_help
}
