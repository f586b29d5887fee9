/*
 * Runs a two-page RecyclerView pager for the main screen. Position 0 is a top page with a bottom
 * navigation bar and a keyset view chosen by the selected device group's label. Position 1 is a
 * bottom page showing either one wallet account's detail or a sub-account summary. Every page
 * reads the device group at mainActivity.currentKeysetSelectedItem from deviceGroupStates, which
 * notifyChange reloads before rebinding. getItemViewType returns a layout id, onCreateViewHolder
 * maps that id back to a holder class, and onBindViewHolder fills the holder, while each bottom
 * holder records its detail view in the adapter fields.
 */
package casa.keys.vault.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.safeMessage
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.latestActiveWalletAccount
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.router.UserAccountRouter
import casa.keys.vault.safeLet
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.subAccountComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.openRenewMemberShipLink
import casa.keys.vault.view.AppButton
import casa.keys.vault.view.BasicMultiSigView
import casa.keys.vault.view.KeyShieldView
import casa.keys.vault.view.SingleKeyView
import casa.keys.vault.view.WalletAccountDetailView
import casa.keys.vault.view.WalletGroupSubAccountSummaryView
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainViewPagerAdapter(val bottomNavController: BottomNavController, val mainActivity: MainActivity) : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * Handler() binds to the looper of the thread that builds the adapter; bottom-page updates are
     * posted through it so they run after the current bind returns.
     */
    val handler = Handler()
    /**
     * Snapshot of the keyset's device groups, empty when the composite is null, so index lookups
     * through getOrNull give null instead of throwing.
     */
    var deviceGroupStates: List<DeviceGroupState> = Dispatcher.keysetComposite?.deviceGroupStates() ?: listOf()
    /**
     * One-shot menu item id: the next top-page bind selects it on the bottom bar and then resets
     * it to null.
     */
    var defaultSelectedTopMainViewHolderItem: Int? = null
    /**
     * Set by whichever bottom holder was created last; creating one kind of bottom holder nulls
     * the field of the other kind.
     */
    var vgWalletAccountDetailView: WalletAccountDetailView? = null
    var vgWalletGroupSubAccountSummaryView: WalletGroupSubAccountSummaryView? = null

    companion object : LoggerCompanion(MainViewPagerAdapter::class)

    init {
        /**
         * Stable ids come from getItemId, which returns the position itself, so the two pages keep
         * ids 0 and 1.
         */
        setHasStableIds(true)
    }

    /**
     * Reloads the snapshot first, because both binding and getItemViewType index into it; the full
     * rebind also re-asks the view type, so the bottom page can switch between primary and
     * sub-account layouts.
     */
    fun notifyChange() {
        deviceGroupStates = Dispatcher.keysetComposite?.deviceGroupStates() ?: listOf()
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int) = position.toLong()

    interface BottomNavController {
        fun showSettings()
        fun showHelp()
        fun showBuyBitcoin()
        fun showSecurity()
        fun showTeams()
    }

    override fun getItemCount() = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only for layout params.
        fun inflate(layoutItem: Int) = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(layoutItem, parent, false)

        // viewType is a layout id from getItemViewType; any id other than the top and primary
        // layouts gets the sub-account holder.
        return when (viewType) {
            R.layout.item_main -> {
                TopMainViewHolder(view = inflate(viewType))
            }
            R.layout.item_main_asset_primary -> PrimaryBottomMainViewHolder(view = inflate(viewType))
            else -> SubAccountBottomMainViewHolder(view = inflate(viewType))
        }
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        // Null when the selected index is past the end of the snapshot, including when the
        // snapshot is empty.
        val currentDeviceGroup = deviceGroupStates.getOrNull(mainActivity.currentKeysetSelectedItem)
        when (holder) {
            is TopMainViewHolder -> {

                // Both membership flags fall back to false when app state or the expiration
                // composite is missing.
                val expiredMembership = appState?.composite()?.accountExpirationComposite?.isExpiredMembership()
                        ?: false
                val expiringMembership = appState?.composite()?.accountExpirationComposite?.isExpiringMembership()
                        ?: false

                holder.bottomNav.run {
                    // Teams is shown when the user belongs to a wallet group owned by someone else
                    menu.findItem(R.id.menu_teams).isVisible = safeLet(appState?.walletGroups, appState?.user) { wgs, user -> wgs.any { user.id != it.userId } } == true

                    if (appState?.user?.tier == User.Tier.Diamond) {
                        menu.findItem(R.id.menu_help).run {
                            title = context.getString(R.string.menu_concierge)
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_concierge_bell)
                        }
                    }

                    // Expired wins over expiring: an expired account gets a pink badge and never
                    // the yellow one.
                    if (expiredMembership)
                        getOrCreateBadge(R.id.menu_account).run {
                            backgroundColor = ContextCompat.getColor(mainActivity, R.color.medium_pink)
                            isVisible = true
                        }
                    else if (expiringMembership)
                        getOrCreateBadge(R.id.menu_account).run {
                            backgroundColor = ContextCompat.getColor(mainActivity, R.color.yellow_status)
                            isVisible = true
                        }
                }

                val deviceGroup = currentDeviceGroup?.deviceGroup

                when {
                    // Upsell case: no label, selected index at or past the group count, and at
                    // least one group exists; with 2 groups and index 2 this branch runs, while
                    // with 0 groups the loading branch below runs instead.
                    deviceGroup?.label == null && mainActivity.currentKeysetSelectedItem >= deviceGroupStates.size && deviceGroupStates.isNotEmpty() -> {
                        holder.contentContainer.removeAllViews()
                        holder.contentContainer.inflateChild(R.layout.partial_basic_multisig_upsell).run {
                            // This button id comes from casa.keymaster.R, not this module's R.
                            findViewById<Button>(casa.keymaster.R.id.btn_primary).setOnClickListener {
                                UserAccountRouter(mainActivity as ReduxBaseActivity).purchaseGoldClick()
                            }

                            findViewById<View>(R.id.vg_buy_hw).setOnClickListener {
                                UserAccountRouter(mainActivity as ReduxBaseActivity).purchaseHWWClick()
                            }
                        }

                        holder.expiredButton.isGone = true
                        holder.expiringButton.isGone = true
                    }
                    // Any other missing label, such as an empty snapshot or a group without a
                    // label, shows a loading placeholder.
                    deviceGroup?.label == null -> {
                        holder.contentContainer.removeAllViews()
                        holder.contentContainer.inflateChild(R.layout.item_loading)

                        holder.expiredButton.isGone = true
                        holder.expiringButton.isGone = true
                    }
                    // Labels are matched as exact strings, so a differently spelled label falls
                    // through to the single-key branch.
                    deviceGroup?.label == "Key Shield" -> {
                        holder.contentContainer.removeAllViews()
                        holder.contentContainer.inflateChild(R.layout.item_main_keyshield).findViewById<KeyShieldView>(R.id.key_shield).run {
                            setState(currentDeviceGroup, Dispatcher.instance?.appState?.user)
                        }

                        // Renewal buttons are shown only on the Key Shield and Basic Multisig
                        // pages; every other branch hides both.
                        holder.expiredButton.isGone = !expiredMembership
                        holder.expiringButton.isGone = !expiringMembership
                    }
                    deviceGroup?.label == "Basic Multisig" -> {
                        holder.contentContainer.removeAllViews()
                        // The view reads deviceGroupState and user when it draws, hence the
                        // explicit invalidate after setting both.
                        holder.contentContainer.inflateChild(R.layout.item_main_basicmulti).findViewById<BasicMultiSigView>(R.id.basic_multisig).run {
                            deviceGroupState = currentDeviceGroup
                            user = Dispatcher.instance?.appState?.user
                            invalidate()
                        }

                        holder.expiredButton.isGone = !expiredMembership
                        holder.expiringButton.isGone = !expiringMembership
                    }
                    else -> {
                        // The cast assumes the root of item_main_wallet is a SingleKeyView.
                        holder.contentContainer.removeAllViews()
                        (holder.contentContainer.inflateChild(R.layout.item_main_wallet) as SingleKeyView).render()

                        holder.expiredButton.isGone = true
                        holder.expiringButton.isGone = true
                    }
                }

                defaultSelectedTopMainViewHolderItem?.let {
                    // Setting selectedItemId fires the navigation listener, so this also opens the
                    // matching screen through selectBottomNavItem.
                    holder.bottomNav.selectedItemId = it
                }

                defaultSelectedTopMainViewHolderItem = null
            }

            is PrimaryBottomMainViewHolder -> {
                if (currentDeviceGroup != null) {
                    try {
                        // A null appState returns from the whole bind; lookup errors are logged so
                        // a failed account lookup leaves the page bound as it was.
                        val accountId = (appState ?: return).latestActiveWalletAccount(currentDeviceGroup.deviceGroup.id, appState!!.appCoin)?.id
                        // When no active wallet account is found, the detail view keeps whatever
                        // id it already had.
                        if (accountId != null) handler.post {
                            holder.vgWalletAccountDetailView.walletAccountId = accountId
                        }
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }
                }
            }

            is SubAccountBottomMainViewHolder -> {
                if (currentDeviceGroup != null) {
                    // Posted like the primary case so the id is applied after binding finishes.
                    handler.post {
                        holder.vgWalletGroupSubAccountSummaryView.deviceGroupId = currentDeviceGroup.deviceGroup.id
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = when {
        // Position 0 is always the top page; only position 1 depends on the selected device group.
        position == 0 -> R.layout.item_main
        else -> {
            val deviceGroupState = deviceGroupStates.getOrNull(mainActivity.currentKeysetSelectedItem)

            // Falls back to an empty id and Bitcoin when the group or app state is missing, so the
            // sub-account queries still run.
            val deviceGroupId = deviceGroupState?.deviceGroup?.id ?: ""
            val coin = Dispatcher.instance?.appState?.appCoin ?: Bitcoin
            when {
                // Primary layout when the group has no active sub-accounts and none to show as
                // inactive; e.g. no active ones but inactive ones to display, with a non-null
                // group, gives the sub-account layout.
                !(Dispatcher.subAccountComposite?.hasActiveSubAccounts(deviceGroupId, coin)
                        ?: false) && !(Dispatcher.subAccountComposite?.shouldDisplayInactiveSubAccounts(deviceGroupId, coin)
                        ?: false) -> R.layout.item_main_asset_primary
                deviceGroupState != null -> R.layout.item_main_asset_subaccount
                else -> R.layout.item_main_asset_primary
            }
        }
    }

    /**
     * Unknown menu ids do nothing; the listener still returns true, so the tapped item is shown as
     * selected.
     */
    private fun selectBottomNavItem(itemId: Int) = when (itemId) {
        R.id.menu_account -> bottomNavController.showSettings()
        R.id.menu_buy_bitcoin -> bottomNavController.showBuyBitcoin()
        R.id.menu_keysets -> bottomNavController.showSecurity()
        R.id.menu_help -> bottomNavController.showHelp()
        R.id.menu_teams -> bottomNavController.showTeams()
        else -> Unit
    }

    inner class TopMainViewHolder(view: View) : MainViewHolder(view) {
        val bottomNav = view.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val contentContainer: ViewGroup = view.findViewById(R.id.vg_keyset_view_container)
        val expiredButton: AppButton = view.findViewById(R.id.expired_button)
        val expiringButton: AppButton = view.findViewById(R.id.expiring_button)

        init {
            // Registered once per holder, so rebinding does not stack listeners.
            bottomNav.setOnNavigationItemSelectedListener {
                selectBottomNavItem(it.itemId)
                true
            }

            // The provider is read once when the holder is created; later changes to commerce info
            // are not seen by the expired button.
            val subscriberProvider = appState?.userCommerceInfo?.getSubscriberProvider()
            expiredButton.setOnClickListener {
                // Google Play subscribers are sent to their Play Store account, other users to the
                // renewal link for their tier; the expiring button always uses the link.
                if (subscriberProvider == UserCommerceInfo.SubscriberProvider.GooglePlay) {
                    UserAccountRouter(mainActivity as ReduxBaseActivity).openPlaystoreAccount()
                } else {
                    (mainActivity as ReduxBaseActivity).openRenewMemberShipLink(appState?.user?.tier)
                }
            }
            expiringButton.setOnClickListener {
                (mainActivity as ReduxBaseActivity).openRenewMemberShipLink(appState?.user?.tier)
            }
        }
    }

    inner class PrimaryBottomMainViewHolder(view: View) : MainViewHolder(view) {
        val vgWalletAccountDetailView: WalletAccountDetailView = view.findViewById(R.id.vg_wallet_account_detail)

        init {
            // Creating a primary holder makes it the adapter's current detail view and drops the
            // sub-account view reference.
            this@MainViewPagerAdapter.vgWalletAccountDetailView = vgWalletAccountDetailView
            this@MainViewPagerAdapter.vgWalletGroupSubAccountSummaryView = null

            // Sets the initial account id at creation, using the same lookup as binding but
            // without posting.
            Dispatcher.keysetComposite?.deviceGroupStates()?.getOrNull(mainActivity.currentKeysetSelectedItem)?.let { state ->
                try {
                    val appState = appState ?: return@let
                    val account = appState.latestActiveWalletAccount(state.deviceGroup.id, appState!!.appCoin) ?: return@let
                    vgWalletAccountDetailView.walletAccountId = account.id
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                }
            }
        }
    }

    inner class SubAccountBottomMainViewHolder(view: View) : MainViewHolder(view) {
        val vgWalletGroupSubAccountSummaryView: WalletGroupSubAccountSummaryView = view.findViewById(R.id.vg_wallet_group_subaccount_summary)

        init {
            this@MainViewPagerAdapter.vgWalletAccountDetailView = null
            // Creating a sub-account holder makes it the adapter's current summary view and drops
            // the account detail reference.
            this@MainViewPagerAdapter.vgWalletGroupSubAccountSummaryView = vgWalletGroupSubAccountSummaryView

            // Sets the initial device group id at creation so the summary has a group before the
            // first bind posts its update.
            Dispatcher.keysetComposite?.deviceGroupStates()?.get(mainActivity.currentKeysetSelectedItem)?.also {
                vgWalletGroupSubAccountSummaryView.deviceGroupId = it.deviceGroup.id
            }
        }
    }
}
