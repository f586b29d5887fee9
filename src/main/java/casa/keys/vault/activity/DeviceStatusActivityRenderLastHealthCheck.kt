/*
 * Sets the health check subtext from the most recent successful recovery health check in the app
 * state. It uses its updatedAt to show today, yesterday or an elapsed-time phrase. If no check has
 * succeeded, the subtext is hidden.
 */
package casa.keys.vault.activity

import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.toolbox.isSameCalendarDay
import casa.keys.vault.toolbox.timeSinceFormatted
import org.joda.time.DateTime

internal fun DeviceStatusActivity.ActionItemRenderer.renderLastHealthCheck(subtext: TextView, activity: DeviceStatusActivity): (CasaReduxState) -> Unit = {
    val successful = it.recoveryHealthChecks.filter { it.statusEnum == RecoveryHealthCheck.Status.SUCCESS }
    val lastSuccessful = successful.maxByOrNull { it.updatedAt }
    val updatedAt = lastSuccessful?.updatedAt
    if (updatedAt != null) {
        // Branches are tried in order: a check from today never reaches the yesterday test, which
        // compares against now minus one day. Anything older uses the template with
        // timeSinceFormatted.
        val text = when {
            updatedAt.isSameCalendarDay() -> activity.getString(R.string.performed_today)
            updatedAt.isSameCalendarDay(DateTime.now().minusDays(1)) -> activity.getString(R.string.performed_yesterday)
            else -> activity.getString(R.string.performed_days_ago_template, updatedAt.timeSinceFormatted())
        }
        subtext.text = text
        subtext.visibility = View.VISIBLE
    } else
        subtext.visibility = View.GONE
}
