/*
 * Builds one choice row per device group that is viable for a bitcoin purchase deposit, using the
 * redux state and composite. A row is clickable only when the group's status is OK or
 * TransferRequired and a BTC wallet group exists for it; otherwise it is greyed with a setup hint.
 * Clickable rows, and the account rows built beneath them, write the chosen wallet group and
 * account onto the activity, dismiss the bottom sheet and re-render. Selection marks are read from
 * the activity at build time.
 */
package casa.keys.vault.activity

import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.model.shortDescRes
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.ReduxComposite
import casa.keys.vault.redux.impl.composite.viableDeviceGroupsForBitcoinPurchaseDeposit
import casa.keys.vault.util.inflateChild
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.textResource

internal class WalletGroupChoiceBuilder(
    val group: ViewGroup,
    val activity: BuyBitcoinAmountActivity,
    val dialog: BottomSheetDialog
) : Lambda<Unit>(2), Function2<CasaReduxState, ReduxComposite, Unit> {
    override fun invoke(appState: CasaReduxState, composite: ReduxComposite) {
        // !! throws if BTC is not a known short code; the short code then matches wallet groups by
        // coinType.
        val coin = Coin.fromShortCode("BTC")!!
        appState.viableDeviceGroupsForBitcoinPurchaseDeposit().forEach { deviceGroup ->
            val choice = group.inflateChild(R.layout.partial_device_group_choice)
            val title = choice.findViewById<TextView>(casa.keymaster.R.id.tv_title)
            title.text = getBuyACHTitleString(choice.context, deviceGroup)
            val deviceGroupState = composite.keysetComposite.deviceGroupState(deviceGroup.id)
            // A missing device group state gives a null status, so the group counts as not ready.
            val ready =
                deviceGroupState?.status == DeviceGroupStatus.UnRestricted.OK || deviceGroupState?.status == DeviceGroupStatus.UnRestricted.TransferRequired
            // If walletGroups is null, walletGroup stays null and the row is disabled; when
            // several groups match, the first one wins.
            val walletGroup = appState.walletGroups?.find {
                it.deviceGroupId == deviceGroup.id && it.coinType == coin.shortCode
            }
            if (!ready || walletGroup == null) {
                val textView = choice.findViewById<TextView>(casa.keymaster.R.id.tv_title)
                textView.setTextColor(ContextCompat.getColor(choice.context, R.color.text_grey_dark))
                val desc2 =
                    choice.findViewById<TextView>(casa.keymaster.R.id.tv_subtitle)
                // The setup hint template is filled with the activity's title.
                desc2.text = activity.getString(R.string.need_to_setup_template, activity.title)
            } else {
                val imageView = choice.findViewById<ImageView>(R.id.icon)
                imageView.isEnabled = true
                // The row view keeps its wallet group as its tag.
                choice.tag = walletGroup
                choice.setOnClickListener {
                    activity.selectedWalletGroupId = walletGroup.id
                    activity.selectedWalletAccountId = null
                    dialog.dismiss()
                    activity.render()
                }
                val desc = choice.findViewById<TextView>(casa.keymaster.R.id.tv_subtitle)
                desc.textResource = deviceGroup.shortDescRes

                // With account collections, a Primary row selects the wallet group with no
                // account, followed by one row per collection.
                if (walletGroup.walletAccountCollections.isNotEmpty()) {
                    val accountChoice =
                        group.inflateChild(R.layout.partial_buy_bitcoin_wallet_account_collection_choice)
                    val title = accountChoice.findViewById<TextView>(casa.keymaster.R.id.tv_title)
                    title.text = activity.getString(R.string.primary_titlecase)
                    accountChoice.setOnClickListener {
                        activity.selectedWalletGroupId = walletGroup.id
                        activity.selectedWalletAccountId = null
                        dialog.dismiss()
                        activity.render()
                    }
                    // Primary is selected only when this wallet group is chosen and no account is.
                    accountChoice.isSelected =
                        activity.selectedWalletGroupId == walletGroup.id &&
                        activity.selectedWalletAccountId == null
                    walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
                        val account = walletAccountCollection.walletAccounts.firstOrNull {
                            it.active
                        }
                        // Takes the first active account in the collection. With none, the id is
                        // null, and clicking then selects the group with no account, just like
                        // Primary.
                        val walletAccountId = account?.id
                        val accountChoice2 =
                            group.inflateChild(R.layout.partial_buy_bitcoin_wallet_account_collection_choice)
                        val title2 = accountChoice2.findViewById<TextView>(casa.keymaster.R.id.tv_title)
                        title2.text = walletAccountCollection.label
                        accountChoice2.setOnClickListener {
                            activity.selectedWalletGroupId = walletGroup.id
                            activity.selectedWalletAccountId = walletAccountId
                            dialog.dismiss()
                            activity.render()
                        }
                        // A collection with no active account is never marked selected, even when
                        // its click has chosen this group.
                        accountChoice2.isSelected =
                            walletAccountId != null && activity.selectedWalletAccountId == walletAccountId
                    }
                }

                // The group row is selected whenever its wallet group is chosen, whichever account
                // is selected.
                choice.isSelected = activity.selectedWalletGroupId == walletGroup.id
            }
        }
    }
}
