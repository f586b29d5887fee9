package casa.keys.vault.util

import android.app.Activity
import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldStatus
import casa.keys.vault.redux.Dispatcher

/** Runs [block] with the current app state; does nothing while there is none. */
fun Any.withAppState(block: (CasaReduxState) -> Unit) {
    appState?.let(block)
}

/** The result of [block] on the current app state, or null while there is none. */
fun <R> Any.letAppState(block: (CasaReduxState) -> R): R? = appState?.let(block)

/** Shows the note of a rejected bank-purchase [field] in this screen's R.id.tv_error_msg, or hides that view. */
fun Activity.setErrorIfNeeded(state: CasaReduxState?, field: ACHField) {
    val record = state?.sendWyreAccount?.profileFields?.firstOrNull { it.fieldId == field.apiString }
    val note = record?.note?.takeIf { record.statusEnum == ACHFieldStatus.Rejected }
    findViewById<TextView>(R.id.tv_error_msg)?.apply {
        text = note
        visibility = if (note == null) View.GONE else View.VISIBLE
    }
}

/** The coin that buying bitcoin buys: testnet bitcoin while testnet is selected. */
fun buyBitcoinCoin(): Coin = if (appState?.testNetSelected == true) TestBitcoin else Bitcoin

/**
 * Shows [containerView] while balances are hidden, titled "Show" or "Hide" by whether this keyset's
 * assets are shown for now, and hides [balanceTextview] while they are not.
 */
fun View.renderHideAssetsButton(containerView: View, showAssetsTextview: TextView, deviceGroupId: String, balanceTextview: TextView) {
    val hidden = Dispatcher.balanceComposite?.balancesAreHidden() == true
    val shownForNow = appState?.tempUnHiddenDeviceGroupId == deviceGroupId
    containerView.visibility = if (hidden) View.VISIBLE else View.GONE
    showAssetsTextview.setText(if (shownForNow) R.string.hide_assets_titlecase else R.string.show_assets_titlecase)
    balanceTextview.visibility = if (hidden && !shownForNow) View.INVISIBLE else View.VISIBLE
}
