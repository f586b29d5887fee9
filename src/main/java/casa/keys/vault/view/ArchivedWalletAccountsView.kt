/*
 * Shows the inactive wallet accounts of either one wallet group or one wallet account collection,
 * read from app state. render() picks the source: walletGroupId wins when set, otherwise
 * walletAccountCollectionId is used. Each path resolves the device group and the user, then
 * installs a fresh ArchivedWalletAccountAdapter. The adapter binds a date and a transfer button to
 * each row, and the button shows only for a positive combined balance. Tapping a row opens the
 * detail screen for the account id kept in that row's tag.
 */
package casa.keys.vault.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.ArchivedKeysetsExplanationActivity
import casa.keys.vault.activity.ArchivedWalletAccountDetailActivity
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.safeMessage
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.unknownErrorDialog
import org.joda.time.DateTime

class ArchivedWalletAccountsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {
    companion object : LoggerCompanion(ArchivedWalletAccountsView::class)

    /**
     * Set by the caller; when non-null it takes precedence over walletAccountCollectionId in
     * render().
     */
    var walletGroupId: String? = null
    var walletAccountCollectionId: String? = null
    /**
     * Read once at construction, falling back to Bitcoin when appState is null; later changes to
     * the app coin are not picked up.
     */
    val coin: Coin

    private val btnLearnMore: Button
    private val recyclerView: RecyclerView


    init {
        inflateChild(R.layout.custom_archived_wallet_accounts)

        btnLearnMore = findViewById(R.id.btn_learn_more)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The tap does nothing when the view has no activity.
        btnLearnMore.setOnClickListener {
            activity?.let {
                it.horizStartActivity(
                    Intent(context, ArchivedKeysetsExplanationActivity::class.java)
                )
            }
        }

        coin = appState?.appCoin ?: Bitcoin
    }

    private fun render(deviceGroup: DeviceGroup, walletGroup: WalletGroup, user: User) {
        // Building the adapter throws when no device group state exists. On any exception the
        // error is logged and a generic dialog is shown, and the previous adapter stays in place.
        try {
            // Archived accounts are the inactive ones, newest first
            recyclerView.adapter = ArchivedWalletAccountAdapter(
                deviceGroup,
                walletGroup.walletAccounts.filter { !it.active }
                    .sortedByDescending { it.updatedAt },
                user
            )
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            (context as? BaseActivity)?.unknownErrorDialog()
        }
    }

    /**
     * Same filtering and ordering as the wallet group overload, but the accounts come from the
     * collection rather than the whole group.
     */
    private fun render(
        deviceGroup: DeviceGroup,
        walletAccountCollection: WalletAccountCollection,
        user: User
    ) {
        try {
            recyclerView.adapter = ArchivedWalletAccountAdapter(
                deviceGroup,
                walletAccountCollection.walletAccounts.filter { !it.active }
                    .sortedByDescending { it.updatedAt },
                user
            )
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            (context as? BaseActivity)?.unknownErrorDialog()
        }
    }

    /**
     * If the group, collection, device group or user is missing, render returns without touching
     * the list, so stale rows may remain.
     */
    override fun render() {
        val groupId = walletGroupId
        if (groupId != null) {
            val walletGroup = appState?.walletGroupFromId(groupId)
                ?: return

            // Prefers the device group already attached to the wallet group and only falls back to
            // a lookup by deviceGroupId.
            val deviceGroup = walletGroup.deviceGroup
                ?: appState?.deviceGroupFromId(walletGroup.deviceGroupId)
                ?: return

            safeLet(deviceGroup, walletGroup, appState?.user) { dg, wg, u ->
                render(dg, wg, u)
            }
        } else {
            // When neither id is set, nothing is rendered.
            walletAccountCollectionId?.let {
                val walletAccountCollection = appState?.walletAccountCollectionFromId(it)
                    ?: return

                // The collection's wallet group is needed only to reach its device group.
                val walletGroup = appState?.walletGroupFromId(walletAccountCollection.walletGroupId)
                    ?: return

                val deviceGroup = walletGroup.deviceGroup
                    ?: appState?.deviceGroupFromId(walletGroup.deviceGroupId)
                    ?: return

                safeLet(deviceGroup, walletAccountCollection, appState?.user) { dg, c, u ->
                    render(dg, c, u)
                }
            }
        }
    }

    inner class ArchivedWalletAccountAdapter(
        private val deviceGroup: DeviceGroup,
        private val walletAccounts: List<WalletAccount>,
        val user: User
    ) : RecyclerView.Adapter<ArchivedWalletAccountAdapter.ViewHolder>() {

        /**
         * Resolved eagerly when the adapter is constructed. It throws when keysetComposite is null
         * or has no state for this group, and the render overloads catch this.
         */
        val deviceGroupState = Dispatcher.keysetComposite?.deviceGroupState(deviceGroup.id)
            ?: throw IllegalStateException("could not get device group state for ${deviceGroup.id}")

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            var tvDate: TextView = itemView.findViewById(R.id.tv_date)
            var btnTransfer: AppButton = itemView.findViewById(R.id.btn_transfer)

            init {
                // The account id is read from the row's tag at click time, so it always matches
                // the account last bound to this holder. The tag must be the String set in
                // onBindViewHolder, or the cast fails.
                itemView.setOnClickListener  {
                    activity?.startActivity(
                        ArchivedWalletAccountDetailActivity.intent(activity as Context, it.tag as String)
                    )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_archived_account, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return walletAccounts.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val walletAccount = walletAccounts[position]
            // updatedAt is a string parsed by Joda; it is the same field the list is sorted by,
            // newest first.
            holder.tvDate.text = DateTime.parse(walletAccount.updatedAt)
                .toFullDateAndTimeWithDot()

            val balance = appState?.walletBalances?.get(walletAccount.id)?.combinedBalance

            // A missing balance is logged but then handled exactly like a zero balance.
            if (balance == null) {
                logger.error("could not get balance for ${walletAccount.id}")
            }

            // Both branches set visibility because recycled holders keep their last state. For
            // example, a zero or negative balance hides the button, while a balance above zero
            // shows it with the formatted amount.
            if (balance == null || balance.signum() <= 0) {
                holder.btnTransfer.visibility = View.GONE
            } else {
                holder.btnTransfer.visibility = View.VISIBLE
                val balanceComposite = Dispatcher.balanceComposite
                // The amount text respects the balance-hiding setting for this device group. If
                // balanceComposite is null, a null text is passed into the string template.
                val text = balanceComposite?.hideAwareBalanceDisplay(balance, deviceGroup.id)
                holder.btnTransfer.text = context.getString(
                    R.string.transfer_funds_amount_template, text
                )
            }

            // Rewritten on every bind so that a recycled row opens the account it currently shows.
            holder.itemView.tag = walletAccount.id
        }
    }
}
