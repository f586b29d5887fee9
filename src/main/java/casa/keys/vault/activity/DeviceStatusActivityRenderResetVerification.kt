/*
 * Shows a green subtext asking the user to verify a device during a recovery data reset. It picks
 * the first or second device prompt from the pair's first value and includes the reset's hours
 * left.
 */
package casa.keys.vault.activity

import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.hoursLeft
import org.jetbrains.anko.textColorResource

internal fun DeviceStatusActivity.ActionItemRenderer.renderResetVerification(subtext: TextView, activity: DeviceStatusActivity): (Pair<Int, Int>, RecoveryDataReset) -> Unit = { sigPair: Pair<Int, Int>, rdr: RecoveryDataReset ->
    subtext.visibility = View.VISIBLE
    val count = when (sigPair.first) {
        0 -> activity.getString(R.string.tap_to_verify_your_first_device, rdr.hoursLeft.toString())
        1 -> activity.getString(R.string.tap_to_verify_your_second_device, rdr.hoursLeft.toString())
        else -> ""
    }
    subtext.text = count
    subtext.textColorResource = R.color.light_green
}
