/*
 * Builds a help panel that lets the user email support, phone or book a call, read the FAQ, or
 * lock down their account, showing each option by the user's tier. The layout is inflated first,
 * then dependencies are injected, and only then are views looked up and appState read, so this
 * order in init must hold. Each time the view is attached, updateUI refreshes the voice status for
 * Eastern business hours and the tier-based visibility. A lockdown tap passes through a
 * tier-specific confirmation and a user id lookup, then credential confirmation, the lockdown
 * request, a status window and finally logout.
 */
package casa.keys.vault.controller

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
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

import com.github.browep.dsdi.DependencySupplier

import io.branch.referral.Branch

import javax.inject.Inject

import org.jetbrains.anko.browse
import org.jetbrains.anko.find
import org.jetbrains.anko.textColor
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@DependencySupplier.HasInjectees
open class HelpView(val activity: ReduxBaseActivity, context: Context,  attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    /**
     * These lateinit fields stay unset until context.inject runs in init, and reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var appController: AppController
    @Inject lateinit var appState: AppState
    @Inject open lateinit var repository: Repository

    /**
     * init calls this, so an override runs before the subclass's own property initializers and
     * must not read that subclass's state.
     */
    open fun getLayoutRes() = R.layout.help_view

    init {
        // Views must be inflated before any find call below, which fails on a missing id.
        inflate(context, getLayoutRes(), this)

        context.inject(this)

        find<View>(R.id.send_email).setOnClickListener {
            (activity as? BaseActivity)?.apply {
                onSendEmail(appState.user?.tier)
            }

        }

        find<View>(R.id.vg_emergency_call).setOnClickListener {
            onEmergencyCall()
        }

        find<View>(R.id.vg_voice_call).setOnClickListener {
            onBookCall()
        }

        // The user is read only once, at construction, so the lockdown button's visibility is not
        // refreshed by updateUI. Only Silver hides the button, and a null user shows it.
        val user = appState.user
        find<View>(R.id.btn_lockdown).apply {
            setOnClickListener {
                onLockdownClick()
            }

            visibility = if (user?.tier == User.Tier.Silver)
                View.GONE else View.VISIBLE

        }

        find<View>(R.id.read_faq).setOnClickListener {
            onReadTheFaq()
        }

    }

    /**
     * The UI is recomputed on every attach, so the business-hours status and tier visibility
     * follow the current time and user.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateUI()
    }

    open fun updateUI() {

        find<TextView>(R.id.voice_status).apply {

            val time = DateTime.now()
            // For example, during business hours the status shows the 9–5 availability in light
            // green with "tap to call", and outside them it shows offline in grey with "urgent
            // only".
            if (time.isEasternBusinessHours()) {
                text = activity.getString(R.string.avail_9_am_5_pm_est)
                this@HelpView.find<TextView>(R.id.voice_cta).text = activity.getString(R.string.tap_to_call)
                textColor = activity.getColor(R.color.light_green)
            } else {
                text = activity.getString(R.string.offline)
                this@HelpView.find<TextView>(R.id.voice_cta).text = activity.getString(R.string.urgent_only)
                textColor = activity.getColor(R.color.text_grey)
            }
        }

        // A null user or tier falls into else, so both call options stay hidden.
        find<View>(R.id.vg_emergency_call).visibility = when (appState.user?.tier) {
            User.Tier.Diamond, User.Tier.Platinum -> View.VISIBLE
            else -> View.GONE
        }

        find<View>(R.id.vg_voice_call).visibility = when (appState.user?.tier) {
            User.Tier.Diamond, User.Tier.Platinum -> View.VISIBLE
            else -> View.GONE
        }

        // Gold gets email on top of the two call options that Diamond and Platinum have.
        find<View>(R.id.send_email).visibility = when (appState.user?.tier) {
            User.Tier.Diamond, User.Tier.Platinum, User.Tier.Gold -> View.VISIBLE
            else -> View.GONE
        }
    }

    private fun onEmergencyCall() {

        activity?.apply {

            // A failure to open the dialer is only logged, and the user gets no message.
            try {
                openSupportDialer("+1(555)010-0100")

            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

    private fun onBookCall() {
        activity?.browse("https://contact.support.example/welcome-registration-0")

    }

    private fun onLockdownClick() {
        activity?.apply {

            // The tier is read at tap time. Silver, a null tier and any other tier fall into else
            // and do nothing.
            val userTier = appState.user?.tier
            when (userTier) {
                User.Tier.Diamond, User.Tier.Platinum -> {
                    alertDialog(getString(R.string.emergency_lockdown_alert_title),
                            getString(R.string.emergency_lockdown_alert_message), R.string.emergency_lockdown_alert_pos, {
                        // The id in appState is preferred. Otherwise the user is fetched, and a
                        // fetch error is logged without locking the account down.
                        val userId = appState.user?.id
                        if (null != userId) {
                            lockdownAccount(userId)
                        } else {
                            repository.getUser({user ->

                                lockdownAccount(user.id)

                            }, {e ->
                                logger.error(e.message, e)
                            })
                        }

                    }, R.string.emergency_lockdown_alert_neg, {
                        // Action cancelled, no-op
                    })
                }
                User.Tier.Gold -> {
                    // Gold confirms through a bottom sheet instead of the dialog and resolves the
                    // id the same way.
                    showGoldEmergencyLockdownBottomSheet(this) {
                        val userId = appState.user?.id
                        if (null != userId) {
                            lockdownAccount(userId)
                        } else {
                            repository.getUser({ user ->

                                lockdownAccount(user.id)

                            }, { e ->
                                logger.error(e.message, e)
                            })
                        }
                    }
                }
                else -> {}
            }
        }

    }


    private fun onReadTheFaq() {
        activity?.browse("https://help.support.example/hc/en-us")
    }

    /**
     * This needs the activity to be a BaseActivity, because the hard cast below throws
     * ClassCastException otherwise.
     */
    internal fun lockdownAccount(userId: String) {

        activity.apply {

            (activity as BaseActivity).confirmUserCreds( {
                    // The status window and logout below run once the lockdown request is answered
                    // (logging out ends the session the request needs), whatever the outcome; a
                    // failure is only logged.
                    fun showStatusAndLogout() = main {
                        appController.showLockdownStatusWindow()

                        // Logout runs through actionProgress with a LogoutAction(true). The
                        // callback also logs out of Branch and returns action.isDone.
                        actionProgress(LogoutAction(true), { _, action ->
                            Branch.getInstance().logout()
                            action.isDone
                        })
                    }
                    // Success and failure both lead to showStatusAndLogout, so the user is logged
                    // out even when the lockdown request fails.
                    repository.putAccountLockdown(userId, {
                        showStatusAndLogout()
                    }, {
                        logger.error(it.message, it)
                        showStatusAndLogout()
                    })
            })

        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(HelpController::class.java)
    }
}
