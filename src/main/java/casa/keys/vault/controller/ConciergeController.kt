/*
 * Builds the concierge help screen, which colours the advisor hours text with a three-colour
 * gradient and dials support when the advisor row is tapped. Both the dial action and updateUI
 * check DateTime.now() against isEasternBusinessHours, so what is shown and whether the call runs
 * depend on the time at the moment they are invoked. During those hours the emergency call group
 * is hidden and the online indicator is enabled; outside them this is reversed.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import casa.keys.vault.R
import casa.keys.vault.toolbox.isEasternBusinessHours
import casa.keys.vault.util.openSupportDialer
import casa.keys.vault.view.GradientTextView

import org.joda.time.DateTime

class ConciergeController : HelpController() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val scene = super.onCreateView(inflater, container)

        val context = inflater.context

        scene.findViewById<GradientTextView>(R.id.advisor_hours).setGradient(
                ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_1),
                ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_2),
                ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_3))

        // Tapping the advisor row tries to place a call.
        scene.findViewById<ViewGroup>(R.id.client_advisor).setOnClickListener {
            onAdvisorCall()
            return@setOnClickListener
        }

        return scene

    }

    /**
     * Does nothing outside business hours, so taps then are silently ignored.
     */
    private fun onAdvisorCall() {
        val now = DateTime.now()

        if(!now.isEasternBusinessHours())
            return

        // With no attached activity there is nothing to dial from, so the call is skipped.
        activity?.let {
            try {
                it.openSupportDialer("+1(555)010-0199")
            } catch (ex: Exception) {
                // A failure to open the dialer is logged rather than thrown, so the tap cannot
                // crash the screen.
                logger.error(ex.message, ex)
            }
        }

    }

    /**
     * The views are nullable because the scene may not exist yet; each update is then skipped.
     */
    override fun updateUI(activity: Activity) {
        val holder: ViewGroup? = view?.findViewById<ViewGroup>(R.id.vg_emergency_call)
        val indicator = view?.findViewById<View>(R.id.online_indicator)
        val onlineText = view?.findViewById<TextView>(R.id.online_text)

        val now = DateTime.now()

        if(now.isEasternBusinessHours()) {
            holder?.visibility = View.GONE
            indicator?.isEnabled = true
            onlineText?.text = activity.getString(R.string.online)
        } else {
            holder?.visibility = View.VISIBLE
            indicator?.isEnabled = false
            onlineText?.text = activity.getString(R.string.offline)
        }
    }

    override val layoutRes: Int
        get() = R.layout.controller_concierge
}
