/*
 * A self-contained view form of the concierge help screen that sets the advisor hours gradient and
 * the dial click handler as soon as it is constructed. Calls and the online status both depend on
 * isEasternBusinessHours evaluated at call time, and updateUI must be called again for the status
 * to follow the clock. During business hours the emergency call group is hidden and the indicator
 * is enabled; otherwise the group is shown and the indicator is disabled.
 */
package casa.keys.vault.controller

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.toolbox.isEasternBusinessHours
import casa.keys.vault.util.openSupportDialer
import casa.keys.vault.view.GradientTextView

import org.joda.time.DateTime

class ConciergeView(activity: ReduxBaseActivity, context: Context, attrs: AttributeSet? = null) : HelpView(activity, context, attrs) {
    /**
     * Runs at construction, so the layout's views must already be present when findViewById is
     * called here.
     */
    init {
        findViewById<GradientTextView>(R.id.advisor_hours).setGradient(
            ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_1),
            ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_2),
            ContextCompat.getColor(context, R.color.advisor_hours_gradient_color_3)
        )

        findViewById<ViewGroup>(R.id.client_advisor).setOnClickListener {
            onAdvisorCall()
            return@setOnClickListener
        }
    }

    /**
     * Ignores taps outside business hours, and any dialer failure is only logged.
     */
    private fun onAdvisorCall() {
        val now = DateTime.now()

        if(!now.isEasternBusinessHours())
            return

        try {
            activity.openSupportDialer("+1(555)010-0199")
        } catch (ex: Exception) {
            logger.error(ex.message, ex)
        }
    }

    /**
     * The status reflects the time of this call only; nothing here refreshes it later.
     */
    override fun updateUI() {
        val holder: ViewGroup = findViewById<ViewGroup>(R.id.vg_emergency_call)
        val indicator = findViewById<View>(R.id.online_indicator)
        val onlineText = findViewById<TextView>(R.id.online_text)

        val now = DateTime.now()

        if (now.isEasternBusinessHours()) {
            holder.visibility = View.GONE
            indicator.isEnabled = true
            onlineText.text = activity.getString(R.string.online)
        } else {
            holder.visibility = View.VISIBLE
            indicator.isEnabled = false
            onlineText.text = activity.getString(R.string.offline)
        }
    }

    /**
     * Layout used by the HelpView base class.
     */
    override fun getLayoutRes(): Int {
        return R.layout.concierge_view
    }
}
