/*
 * Shows the setup-success bottom sheet by inflating its layout into a BottomSheetDialog whose
 * btn_primary closes it; unlike the sibling sheet functions, it installs no show listener, so
 * allowExpandedBottomSheetBehavior is not applied.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import casa.keys.vault.R
import com.google.android.material.bottomsheet.BottomSheetDialog

fun showAchSetupSuccessBottomSheet(context: Context) {
	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	val contentView = layoutInflater.inflate(R.layout.dialog_ach_setup_success, null)
	val bottomSheetDialog = BottomSheetDialog(context)
	bottomSheetDialog.setContentView(contentView)
	val resolveButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
	resolveButton.setOnClickListener {
		bottomSheetDialog.dismiss()
	}

	bottomSheetDialog.show()
}
