/*
 * Shows a bottom sheet asking the user to start an emergency lockdown, with a second confirmation
 * dialog before onConfirm runs.
 */
package casa.keys.vault.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import casa.keys.vault.R

import com.google.android.material.bottomsheet.BottomSheetDialog

fun showGoldEmergencyLockdownBottomSheet(context: Context, onConfirm: () -> Unit) {
  val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  val customView = inflater.inflate(R.layout.dialog_gold_lockdown, null)

  val dialog = BottomSheetDialog(context)
  dialog.setContentView(customView)
  // Confirming opens an alert dialog where only the positive action runs onConfirm and both
  // actions close the sheet; if context is not an Activity, the tap does nothing.
  customView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
    (context as? Activity)?.alertDialog(
      context.getString(R.string.emergency_lockdown_alert_title),
      context.getString(R.string.emergency_lockdown_alert_message_gold),
      R.string.emergency_lockdown_alert_pos,
      {
        dialog.dismiss()
        onConfirm()
      },
      R.string.emergency_lockdown_alert_neg,
      {
        dialog.dismiss()
      }
    )
  }
  // Go back closes the sheet without calling onConfirm.
  customView.findViewById<View>(casa.keymaster.R.id.btn_go_back).setOnClickListener { dialog.dismiss() }
  val show = allowExpandedBottomSheetBehavior
  dialog.setOnShowListener(show)
  dialog.show()

}
