/*
 * Provides a shared on-show hook that forces a bottom sheet dialog fully open. It also provides a
 * helper that shows an inflated layout in such a sheet, where the primary button only closes it.
 */
package casa.keys.vault.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import casa.keymaster.R
import casa.keys.vault.safeMessage
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Peek height is set to the full screen height, so even the collapsed state shows the whole sheet.
 * A receiver that is not a BottomSheetDialog fails the cast, and the error is only logged.
 */
internal val allowExpandedBottomSheetBehavior: DialogInterface.() -> Unit = {
  try {
    val bottomSheetDialog = this as BottomSheetDialog
    val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(casa.keys.vault.R.id.design_bottom_sheet)
    bottomSheet?.let { bsv ->
      (BottomSheetBehavior.from(bsv)).apply {
        peekHeight = Resources.getSystem().displayMetrics.heightPixels
        state = BottomSheetBehavior.STATE_EXPANDED
      }
    }
  } catch (e: Exception) {
    logger.error(e.safeMessage, e)
  }
}

internal fun Context.showSingleButtonInfoBottomSheet(@LayoutRes layoutId: Int) {
  val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(layoutId, null)
  val bottomSheetDialog = BottomSheetDialog(this).apply { setContentView(view) }
  // The layout must contain a btn_primary view, which is its only action and just dismisses the
  // sheet.
  view.findViewById<View>(R.id.btn_primary).setOnClickListener { bottomSheetDialog.dismiss() }
  bottomSheetDialog.setOnShowListener { it.allowExpandedBottomSheetBehavior() }
  bottomSheetDialog.show()
}
