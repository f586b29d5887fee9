/*
 * Shows a bottom sheet that lists one button for each keyset action. Each button's label comes
 * from its action, and tapping it starts the matching screen or router transition. The caller
 * passes in the actions, the keyset's keys, the device group and the router. The keys decide which
 * switch-setup screen opens. Every tap closes the sheet, and the sheet is fully expanded whenever
 * it is shown.
 */
package casa.keys.vault.ui

import android.view.ViewGroup
import android.widget.Button
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.AddKeyManagerActivity
import casa.keys.vault.activity.ChooseKeySetupTypeActivity
import casa.keys.vault.activity.EditKeyManagersActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SwitchKeySetupInfoActivity
import casa.keys.vault.activity.getTextResource
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.impl.composite.KeysetAction
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.util.inflateChild
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.jetbrains.anko.textResource
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_KEYSET_TYPE_SWITCH

internal fun showSecurityReviewActionBottomSheet(
  activity: ReduxBaseActivity,
  actions: List<KeysetAction>,
  keys: List<DeviceGroupStatus.Key>,
  deviceGroup: DeviceGroup,
  keysetViewRouter: KeysetViewRouter
) {
  // The view is inflated without a parent, and the dialog then hosts it through setContentView.
  val view = activity.layoutInflater.inflate(R.layout.dialog_security_review_actions, null) as ViewGroup
  val bottomSheetDialog = BottomSheetDialog(activity).apply { setContentView(view) }

  // Buttons follow the order of the actions list, and an empty list gives a sheet with no buttons.
  actions.forEach { action ->
    (view.inflateChild(R.layout.item_security_review_action_item) as Button).apply {
      textResource = action.getTextResource()
      setOnClickListener {
        when (action) {
          KeysetAction.SwitchKeySetup -> {
            // If any key is still SetupIncomplete, the user is sent to choose a setup type with
            // the default request code. For example, keys where one is SetupIncomplete take this
            // branch, while keys with none in that state open the switch info screen with
            // REQUEST_KEYSET_TYPE_SWITCH.
            if (keys.any { it.status == DeviceGroupStatus.Key.Status.SetupIncomplete }) {
              activity.horizStartActivityForResult(
                ChooseKeySetupTypeActivity.intent(activity, deviceGroup),
                REQUEST_CODE_DEFAULT
              )
            } else {
              activity.horizStartActivityForResult(
                SwitchKeySetupInfoActivity.intent(activity, deviceGroup),
                REQUEST_KEYSET_TYPE_SWITCH
              )
            }
          }
          KeysetAction.AddTeamMembers -> {
            activity.horizStartActivityForResult(
              AddKeyManagerActivity.intent(activity, deviceGroup.id),
              REQUEST_CODE_DEFAULT
            )
          }
          KeysetAction.ModifyTeamMembers -> {
            activity.horizStartActivityForResult(
              EditKeyManagersActivity.intent(activity, deviceGroup.id),
              REQUEST_CODE_DEFAULT
            )
          }
          KeysetAction.SwitchToSixKey -> keysetViewRouter.transitionToSixthKeySetup()
          KeysetAction.SwitchToFiveKey -> keysetViewRouter.transitionToFifthKeySetup()
          else -> Unit
        }
        // This runs for every action, including those with no branch above, so any tap closes the
        // sheet.
        bottomSheetDialog.dismiss()
      }
    }
  }

  // The sheet is expanded each time it is shown, using the shared listener defined alongside the
  // single-button sheet.
  bottomSheetDialog.setOnShowListener { it.allowExpandedBottomSheetBehavior() }
  bottomSheetDialog.show()
}
