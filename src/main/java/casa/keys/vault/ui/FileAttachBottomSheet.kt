/*
 * Shows a bottom sheet with two ways to attach a file and passes the user's pick to the caller as
 * a FileAttachType. Each button dismisses the sheet before invoking the callback, so the callback
 * runs with the sheet already closed.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater

import casa.keys.vault.R
import casa.keys.vault.view.AppButton

import com.google.android.material.bottomsheet.BottomSheetDialog

fun showFileAttachBottomSheet(context: Context, callback: (FileAttachType) -> Unit) {
  val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  val customView = inflater.inflate(R.layout.dialog_file_attach_chooser, null)

  val dialog = BottomSheetDialog(context)
  dialog.setContentView(customView)

  customView.findViewById<AppButton>(R.id.capture_photo_btn).setOnClickListener {
    dialog.dismiss()
    callback(FileAttachType.PHOTO)
  }
  customView.findViewById<AppButton>(R.id.pick_file_btn).setOnClickListener {
    dialog.dismiss()
    callback(FileAttachType.FILE)
  }

  dialog.show()
}
