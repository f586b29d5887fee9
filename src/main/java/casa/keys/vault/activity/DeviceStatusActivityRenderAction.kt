/*
 * Fills one action row's title and subtext for the device status screen, choosing by action.
 * ManagedBy shows the signer for this screen's location type, falling back to the current user.
 * The recovery question actions call the health check, reset verification and add questions
 * renderers, and hide the subtext when the data they need is absent. Every other action hides the
 * subtext and formats its title with the mobile key label.
 */
package casa.keys.vault.activity

import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.logic.DeviceStatusLogic.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.safeLet
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.letAppState
import casa.keys.vault.util.withAppState
import org.jetbrains.anko.textColorResource

internal fun DeviceStatusActivity.ActionItemRenderer.renderAction(activity: DeviceStatusActivity): (Action, TextView, TextView) -> Unit = { action, title, subtext ->
    subtext.textColorResource = R.color.text_grey
    if (action == Action.ManagedBy) {
        // The chain reaches the permission whose locationType matches the activity's; a missing
        // group, permission or signer leaves null, and `also` still runs, so the else branch
        // covers all of them.
        Dispatcher.instance?.appState?.deviceGroupForId(activity.deviceGroupId)
            ?.deviceGroupPermissions
            ?.firstOrNull { it.locationType == activity.locationType }
            ?.signingUser
            .also {
                if (it != null) {
                    title.text = it.displayName
                    subtext.text = it.email
                } else {
                    title.text = "${appState?.user?.displayName} (You)"
                    subtext.text = appState?.user?.email
                }
            }
        subtext.visibility = View.VISIBLE
    } else if (action == Action.CheckRecoveryQuestions) {
        // The text template takes one argument, which is filled with an empty string here.
        val text: String = activity.getString(action.textResource, "")
        title.text = text
        activity.withAppState(renderLastHealthCheck(subtext, activity))
    } else if (action == Action.ResetRecoveryQuestions) {
        title.text = activity.getString(action.textResource, "")
        // The subtext stays visible only if both the reset status pair and the active reset exist
        // for this group; otherwise it is hidden.
        safeLet(Dispatcher.deviceStatusComposite?.recoveryDataResetStatus(activity.deviceGroupId),
            Dispatcher.deviceStatusComposite?.activeRdr(activity.deviceGroupId),
            renderResetVerification(subtext, activity)
        ) ?: run {
            subtext.visibility = View.GONE
        }
    } else if (action == Action.CreateNewRecoveryQuestions) {
        title.text = activity.getString(action.textResource, "")
        safeLet(Dispatcher.deviceStatusComposite?.activeRdr(activity.deviceGroupId),
            renderAddNewQuestions(subtext, activity)
        ) ?: run {
            subtext.visibility = View.GONE
        }
    } else {
        subtext.visibility = View.GONE
        // If letAppState returns null, the generic mobile_key string is used as the name instead.
        val name: String = activity.letAppState(mobileDeviceLabel(activity)) ?: activity.getString(R.string.mobile_key)
        val text: String = activity.getString(action.textResource, name)
        title.text = text
    }
}
