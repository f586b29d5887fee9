/*
 * Shows one of four informational bottom sheets, each built the same way: inflate a fixed layout,
 * put it in a new BottomSheetDialog, make the view with id btn_primary from casa.keymaster.R
 * dismiss the dialog, install the shared allowExpandedBottomSheetBehavior show listener, then show
 * it. The functions differ only in the layout they inflate, so each of those layouts must contain
 * that button id; the non-null View declaration makes a missing view fail at once.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import casa.keys.vault.R
import com.google.android.material.bottomsheet.BottomSheetDialog

fun showPriceInfoBottomSheet(context: Context) {
	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	// No parent is passed, so the root's own layout_* attributes are not applied; the dialog
	// supplies the container when setContentView runs.
	val contentView = layoutInflater.inflate(R.layout.dialog_ach_price_info, null)
	val bottomSheetDialog = BottomSheetDialog(context)
	bottomSheetDialog.setContentView(contentView)
	val resolveButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
	resolveButton.setOnClickListener {
		bottomSheetDialog.dismiss()
	}
	// The listener is set before show() so it runs on the first showing; the same order repeats in
	// the three functions below.
	bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

	bottomSheetDialog.show()
}

fun showWaitingPeriodBottomSheet(context: Context) {
	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	val contentView = layoutInflater.inflate(R.layout.dialog_ach_waiting_period, null)
	val bottomSheetDialog = BottomSheetDialog(context)
	bottomSheetDialog.setContentView(contentView)
	val resolveButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
	resolveButton.setOnClickListener {
		bottomSheetDialog.dismiss()
	}
	bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

	bottomSheetDialog.show()
}

fun showWyreTosBottomSheet(context: Context) {
	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	val contentView = layoutInflater.inflate(R.layout.dialog_wyre_tos, null)
	val bottomSheetDialog = BottomSheetDialog(context)
	bottomSheetDialog.setContentView(contentView)
	val resolveButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
	resolveButton.setOnClickListener {
		bottomSheetDialog.dismiss()
	}
	bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

	bottomSheetDialog.show()
}

fun showUsOnlyBuyBottomSheet(context: Context) {
	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	val contentView = layoutInflater.inflate(R.layout.dialog_us_only, null)
	val bottomSheetDialog = BottomSheetDialog(context)
	bottomSheetDialog.setContentView(contentView)
	val resolveButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
	resolveButton.setOnClickListener {
		bottomSheetDialog.dismiss()
	}
	bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

	bottomSheetDialog.show()
}
