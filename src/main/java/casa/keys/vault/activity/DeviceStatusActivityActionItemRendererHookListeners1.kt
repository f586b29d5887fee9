package casa.keys.vault.activity

import android.view.View
import casa.keys.vault.logic.DeviceStatusLogic.Action

/**
 * Clicks on rows whose content is null or not an Action do nothing.
 */
internal fun DeviceStatusActivity.ActionItemRenderer.hookListeners(activity: DeviceStatusActivity) = { rootView: View ->
    rootView.setOnClickListener {
        (content as Action?)?.let {
            activity.onActionClick(it)
        }
    }
    Unit
}
