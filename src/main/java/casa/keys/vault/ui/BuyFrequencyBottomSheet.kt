/*
 * Asks the user to pick a buy frequency and passes the choice to onSelect. Four row ids map to
 * frequencies; each row stores its frequency in its tag, and a click copies that tag into the
 * local selection and reruns updateSelection, which marks exactly the matching row selected. The
 * selection starts at OneTime and is marked before the dialog opens. Only the primary button
 * reports the choice, after dismissing; closing the sheet another way never calls onSelect.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import casa.keys.vault.R
import casa.keys.vault.model.BuyFrequency
import com.google.android.material.bottomsheet.BottomSheetDialog

fun showBuyFrequencyBottomSheet(context: Context, onSelect: (BuyFrequency) -> Unit) {
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val viewsToFrequencies = mapOf(
            R.id.vg_one_time to BuyFrequency.OneTime,
            R.id.vg_weekly to BuyFrequency.Weekly,
            R.id.vg_every_two_weeks to BuyFrequency.BiWeekly,
            R.id.vg_monthly to BuyFrequency.Monthly
    )

    val contentView = layoutInflater.inflate(R.layout.dialog_buy_prompt_frequency, null)
    val bottomSheetDialog = BottomSheetDialog(context)
    var selection = BuyFrequency.OneTime
    bottomSheetDialog.setContentView(contentView)

    fun updateSelection() {
        viewsToFrequencies.forEach { (id, frequency) ->
            val frequencyView: ViewGroup = contentView.findViewById(id)
            frequencyView.isSelected = frequency == selection
        }
    }

    viewsToFrequencies.forEach { (id, frequency) ->
        val frequencyViewGroup: ViewGroup = contentView.findViewById(id)
        frequencyViewGroup.tag = frequency
        frequencyViewGroup.setOnClickListener {
            selection = it.tag as BuyFrequency
            updateSelection()
        }
    }
    updateSelection()

    val okButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
    okButton.setOnClickListener {
        bottomSheetDialog.dismiss()
        onSelect(selection)
    }

    bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

    bottomSheetDialog.show()
}
