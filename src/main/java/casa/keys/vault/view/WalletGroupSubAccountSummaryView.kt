/*
 * Shows one keyset's wallet group: a header with the keyset name, icon, coin and fiat balances and
 * a hide-assets toggle, above a list of the primary account and its sub-accounts. Setting
 * deviceGroupId calls render, which gathers the keyset state, app state and user, fills the
 * header, then either installs a new SubAccountSummaryAdapter or has the current one rebind. The
 * adapter keeps only the wallet group, the collection list and the add flag; labels, balances and
 * status dots are read from the app state each time a row binds. Tapping a row opens the detail
 * screen for the first active wallet account of the group or collection stored in the row's tag.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.SubAccountNameEntryActivity
import casa.keys.vault.activity.SubAccountWalletDetailActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromCoinAndDeviceGroupId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.deviceGroupLabelToGenericIcon
import casa.keys.vault.ui.deviceGroupStatusToDisplayStr
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.getColor
import casa.keys.vault.util.initHideAssetsClickListener
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.renderHideAssetsButton
import casa.keys.vault.util.subAccountComposite

class WalletGroupSubAccountSummaryView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    companion object : LoggerCompanion(WalletGroupSubAccountSummaryView::class)

    /**
     * Each assignment renders at once, so the view switches to the new keyset without waiting for
     * a state change.
     */
    var deviceGroupId: String? = null
        set(value) {
            field = value
            render()
        }

    /**
     * Assigned once in init, after the child layout has been inflated.
     */
    private val recyclerView: RecyclerView
    private val tvBtcAmount: TextView
    private val tvFiatAmount: TextView
    private val ivNavButton: View
    private val vgShowAssets: ViewGroup
    private val btnShowAssets: Button
    private val tvShowAssets: TextView

    init {
        // Inflation has to come first, because every findViewById below looks up an id inside the
        // inflated child layout.
        inflateChild(R.layout.custom_wallet_group_sub_account_summary)

        this.recyclerView = findViewById(casa.keymaster.R.id.recycler_view)
        tvBtcAmount = findViewById(R.id.tv_btc_amt)
        tvFiatAmount = findViewById(R.id.tv_fiat_amt)
        ivNavButton = findViewById(R.id.iv_nav_button)
        vgShowAssets = findViewById(R.id.vg_show_assets)
        btnShowAssets = findViewById(R.id.btn_show_assets)
        tvShowAssets = findViewById(R.id.tv_show_assets)
        // The button closes the activity.
        ivNavButton.setOnClickListener {
            activity?.finish()
        }
        // Rows are stacked vertically.
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Changes only the image; the click listener set in init still finishes the activity.
     */
    fun showCloseIcon() {
        findViewById<ImageView>(R.id.iv_nav_button).setImageResource(R.drawable.ic_close_white)
    }

    override fun render() {
        // Null when no id is set or the keyset composite is absent.
        val deviceGroupState = this.deviceGroupId?.let { deviceGroupId ->
            Dispatcher.keysetComposite?.deviceGroupState(deviceGroupId)
        }
        // The lambda's parameters are non-null types, so the private overload always works with a
        // present state, id, keyset state and user.
        safeLet(appState, deviceGroupId, deviceGroupState, appState?.user) { appState, deviceGroupId, deviceGroupState, user ->
            render(appState, deviceGroupId, deviceGroupState, user)
        }
    }

    private fun render(appState: CasaReduxState, deviceGroupId: String, deviceGroupState: DeviceGroupState, user: User) {
        // With no wallet group for this keyset and the current app coin, nothing is updated and
        // the views keep what they showed before.
        val walletGroup = appState.walletGroupFromCoinAndDeviceGroupId(deviceGroupId, appState.appCoin)?: return
        val walletGroupId = walletGroup.id
        // A missing mobile key replaces the keyset name with a fixed caps string; otherwise the
        // label is built from the keyset name and the user's tier.
        findViewById<TextView>(R.id.tv_keyset_name).text = if (deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeyMissing) {
            context?.getString(R.string.mobile_key_missing_caps)
        } else {
            deviceGroupStatusToDisplayStr(context!!, deviceGroupState.name, user.tier)
        }
        findViewById<ImageView>(R.id.iv_keyset_icon).let {
            it.setImageResource(deviceGroupLabelToGenericIcon(deviceGroupState.deviceGroup.label))
            // The pink tint goes with the key-missing label above, so both change together.
            it.imageTint(if (deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeyMissing) {
                R.color.medium_pink
            } else {
                R.color.white
            })
        }
        // Uses the combined balance for the whole wallet group; with no balance entry the text is
        // set to null.
        tvBtcAmount.text = Dispatcher.instance?.appState?.walletBalances?.get(walletGroupId)?.let {
            Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it.combinedBalance, deviceGroupId)
        }
        // Only Bitcoin gets a fiat value; any other coin shows a not-applicable string.
        tvFiatAmount.text = when(appState.appCoin) {
            Bitcoin -> Dispatcher.currencyComposite?.displayBalanceForWallet(walletGroupId)
            else -> context?.getString(R.string.not_applicable_caps)
        }
        renderHideAssetsButton(vgShowAssets, tvShowAssets, deviceGroupId, tvFiatAmount)

        val subAccountComposite = appState.composite()?.subAccountComposite
        // Falls back to true when there is no sub-account composite, so every collection is listed
        // in that case.
        val showInactiveSubAccounts =
                subAccountComposite?.shouldDisplayInactiveSubAccounts(deviceGroupId, appState.appCoin) ?: true
        val subAccountCollections = when {
            showInactiveSubAccounts -> walletGroup.walletAccountCollections
            else -> walletGroup.walletAccountCollections.filter { it.active }
        }

        // Falls back to false, so without the composite the list has no add row.
        val canAddSubAccount = Dispatcher.subAccountComposite?.canAddSubAccount(walletGroup.id) ?: false

        when (val adapter = recyclerView.adapter) {
            is SubAccountSummaryAdapter -> {
                // Any change in group, list or add flag, judged by equals, builds a new adapter;
                // for example, with inactive sub-accounts hidden, deactivating one shortens the
                // list and forces a rebuild. Otherwise a full rebind picks up new balances, which
                // the adapter reads live.
                if (walletGroup != adapter.walletGroup || subAccountCollections != adapter.data || canAddSubAccount != adapter.canAdd) {
                    recyclerView.adapter = SubAccountSummaryAdapter(walletGroup, subAccountCollections, canAddSubAccount,
                            context!!)
                } else {
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
            else -> {
                recyclerView.adapter = SubAccountSummaryAdapter(walletGroup, subAccountCollections, canAddSubAccount,
                        context!!)
            }
        }

        // The hide-assets listener is set again on every render, and only while the view sits in
        // an activity.
        activity?.let {
            it.initHideAssetsClickListener(deviceGroupId, btnShowAssets)
        }
    }

    /**
     * Position 0 is the primary account, positions 1 through data.size are the collections in
     * data, and when canAdd is true one more position at the end holds the add row.
     */
    inner class SubAccountSummaryAdapter(val walletGroup: WalletGroup, val data: List<WalletAccountCollection>, val canAdd: Boolean, private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view type is itself a layout resource id, so it is passed straight to inflate.
            return when (viewType) {
                R.layout.item_subaccount_summary -> {
                    SummaryViewHolder(LayoutInflater.from(parent.context)
                            .inflate(viewType, parent, false))
                }
                else -> AddViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                holder is SummaryViewHolder && position == 0 -> {
                    holder.tvSubaccountLabel.text = context.getString(R.string.primary_account_caps)
                    // The primary account's balance is stored under the group id with a "_primary"
                    // suffix.
                    val balance = appState?.walletBalances?.get(walletGroup.id + "_primary")?.combinedBalance
                    holder.tvBtcAmt.text = balance?.let { Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it, walletGroup.deviceGroupId) }
                    holder.tvFiatAmt.text = balance?.let {
                        Dispatcher.currencyComposite?.displayBalance(it, appState?.appCoin ?: Bitcoin)
                    }
                    Dispatcher.balanceComposite?.primaryWalletAccountCollectionBalanceState(walletGroup.id)?.let {
                        holder.tvStatusDot.visibility = View.VISIBLE
                        holder.tvStatusDot.imageTint(it.getColor())
                    } ?: run {
                        holder.tvStatusDot.visibility = View.GONE
                    }
                    // The click listener reads this tag and resolves it as a wallet group id
                    // first.
                    holder.itemView.tag = walletGroup.id
                }
                holder is SummaryViewHolder && position > 0 -> {
                    // Rows after the primary one are offset by one; for example, position 3 binds
                    // data[2].
                    val subAccount = data[position.dec()]
                    holder.tvSubaccountLabel.text = subAccount.label
                    val balance = appState?.walletBalances?.get(subAccount.id)?.combinedBalance
                    // A deactivated collection shows a deactivated string instead of its coin
                    // amount, while its fiat text is still bound from the balance.
                    holder.tvBtcAmt.text = if (subAccount.active) balance?.let {
                        Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it, walletGroup.deviceGroupId)
                    } else {
                        context.getString(R.string.deactivated)
                    }
                    holder.tvFiatAmt.text = balance?.let { Dispatcher.currencyComposite?.displayBalance(it, appState?.appCoin ?: Bitcoin) }
                    Dispatcher.balanceComposite?.walletAccountCollectionBalanceState(subAccount.id)?.let {
                        holder.tvStatusDot.visibility = View.VISIBLE
                        holder.tvStatusDot.imageTint(it.getColor())
                    } ?: run {
                        holder.tvStatusDot.visibility = View.GONE
                    }
                    // The collection id as tag makes the click listener fall through to the
                    // collection lookup, unless a wallet group has the same id.
                    holder.itemView.tag = subAccount.id
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                // Only position data.size + 1 is the add row, and it exists only when canAdd adds
                // it to the count; with two collections that is position 3, after the primary row
                // at 0 and the collections at 1 and 2.
                data.size.inc() -> R.layout.item_subaccount_add
                else -> R.layout.item_subaccount_summary
            }
        }

        override fun getItemCount(): Int {
            return when (canAdd) {
                // One extra row for the primary account, plus one more for the add row when adding
                // is allowed.
                true -> data.size.inc().inc()
                false -> data.size.inc()
            }
        }

        /**
         * Binds the shared summary layout used by both the primary row and the collection rows.
         */
        inner class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var tvSubaccountLabel: TextView
            lateinit var tvBtcAmt: TextView
            lateinit var tvFiatAmt: TextView
            lateinit var tvStatusDot: ImageView

            init {
                tvSubaccountLabel = itemView.findViewById(R.id.tv_subaccount_label)
                tvBtcAmt = itemView.findViewById(R.id.tv_btc_amt)
                tvFiatAmt = itemView.findViewById(R.id.tv_fiat_amt)
                tvStatusDot = itemView.findViewById(R.id.iv_dot)
                itemView.setOnClickListener {
                    // Stays null when there is no app state, no group with this id, no active
                    // wallet account, or no activity to start from.
                    val handled = appState?.let { appState ->
                        appState.walletGroupFromId(it.tag as? String ?: "")?.let { node ->
                            node.walletAccounts.find { it.active }?.let {
                                activity?.startActivity(SubAccountWalletDetailActivity.intent(this@SubAccountSummaryAdapter.context, it.id))
                            }
                        }
                    }
                    // The tag is not a wallet group id, so look it up as a sub-account collection id
                    if (handled == null) {
                        appState?.walletAccountCollectionFromId(it.tag as? String ?: "")?.let { subAccount ->
                            subAccount.walletAccounts.find { it.active }?.let { node ->
                                activity?.startActivity(SubAccountWalletDetailActivity.intent(this@SubAccountSummaryAdapter.context, node.id))
                            }
                        }
                    }
                }
            }
        }

        inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    // Opens sub-account name entry in create mode for this wallet group.
                    activity?.horizStartActivity(SubAccountNameEntryActivity.intentCreate(activity!!, walletGroup.id))
                }
            }
        }
    }
}
