/*
 * Shows a visible green subtext prompting the user to add new recovery questions. It fills the
 * prompt with the hours left on the given recovery data reset.
 */
package casa.keys.vault.activity

import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.hoursLeft
import org.jetbrains.anko.textColorResource

internal fun DeviceStatusActivity.ActionItemRenderer.renderAddNewQuestions(subtext: TextView, activity: DeviceStatusActivity): (RecoveryDataReset) -> Unit = { rdr: RecoveryDataReset ->
    subtext.visibility = View.VISIBLE
    subtext.text = activity.getString(R.string.tap_to_add_new_questions, rdr.hoursLeft.toString())
    subtext.textColorResource = R.color.light_green
}
