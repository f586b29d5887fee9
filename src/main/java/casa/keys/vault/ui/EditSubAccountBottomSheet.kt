/*
 * Builds and shows a bottom-sheet menu of sub-account actions. Each button forwards its tap to the
 * delegate and then dismisses the sheet. The Boolean flags hide the buttons that don't apply. The
 * toggle button's label switches to the reactivate text when the sub-account is inactive.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isGone
import casa.keys.vault.R
import casa.keys.vault.view.AppButton
import com.google.android.material.bottomsheet.BottomSheetDialog

fun editSubAccountBottomSheet(
    context: Context,
    canEditName: Boolean = true,
    hasArchivedKeysets: Boolean = true,
    canAddSubAccount: Boolean = true,
    subAccountIsActive: Boolean = true,
    canToggleSubAccountActive: Boolean = true,
    delegate: EditSubAccountBottomSheetDelegate,
) {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // The dialog becomes the parent through setContentView below, so no parent is passed here.
    val view = inflater.inflate(R.layout.dialog_edit_subaccount, null)
    val dialog = BottomSheetDialog(context)
    dialog.setContentView(view)

    view.findViewById<View>(R.id.btn_edit).apply {
        setOnClickListener {
            delegate.onEdit()
            // The delegate runs before the dismiss call, while the sheet is still open.
            dialog.dismiss()
        }
        isGone = !canEditName
    }

    view.findViewById<View>(R.id.btn_archived_accounts).apply {
        setOnClickListener {
            delegate.onViewArchivedAccounts()
            dialog.dismiss()
        }
        isGone = !hasArchivedKeysets
    }

    view.findViewById<View>(R.id.btn_add_subaccount).apply {
        setOnClickListener {
            delegate.onAddSubAccount()
            dialog.dismiss()
        }
        isGone = !canAddSubAccount
    }

    view.findViewById<AppButton>(R.id.btn_toggle_subaccount_enabled).apply {
        setOnClickListener {
            delegate.onToggleSubAccountActive()
            dialog.dismiss()
        }
        // Only the inactive case changes the label; an active sub-account keeps the layout's text.
        if (!subAccountIsActive) {
            text = context.getString(R.string.reactivate_subaccount)
        }
        isGone = !canToggleSubAccountActive
    }

    // The listener is attached before show() so that it is in place when the sheet first appears.
    dialog.setOnShowListener(allowExpandedBottomSheetBehavior)

    dialog.show()
}
