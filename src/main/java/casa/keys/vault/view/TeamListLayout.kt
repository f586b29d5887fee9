/*
 * Lists the wallet groups that belong to other users and use the app's current coin, one inflated
 * row each, inside a content container. render() clears the container and rebuilds every row, so
 * repeated calls don't stack duplicates. fillWalletGroupView fills a row with the group's display
 * label and its balances. It also sets a badge chosen from pending signatures or the latest active
 * wallet account, a click that routes to the group's detail, and a dot tinted from the balance
 * composite.
 */
package casa.keys.vault.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.latestActiveWalletAccount
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.safeMessage
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.getColor
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inflateChild

@SuppressLint("ViewConstructor")
class TeamListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    // The layout has to be inflated before the container is looked up
    init {
        inflateChild(R.layout.custom_team_list)
    }

    /**
     * This is assigned after the first init block has inflated the layout, so the lookup finds the
     * container.
     */
    val contentContainer: ViewGroup = findViewById(R.id.vg_content_container)

    init {
        render()
    }

    @SuppressLint("CheckResult")
    override fun render() {
        appState?.let { appState ->
            contentContainer.removeAllViews()
            // A group passes when its userId differs from the current user's id and its coin type
            // equals the app coin's short code. With no user, the id comparison is made against
            // null.
            appState.walletGroups?.filter { walletGroup ->
                walletGroup.userId != appState.user?.id && walletGroup.coinType == appState.appCoin.shortCode
            }?.forEach { walletGroup ->
                val cosignerWalletGroupContainer =
                    contentContainer.inflateChild(R.layout.item_cosigning_wallet_group)
                fillWalletGroupView(walletGroup, cosignerWalletGroupContainer)
            }

        }
    }

    private fun fillWalletGroupView(walletGroup: WalletGroup, container: View): View {
        container.findViewById<TextView>(R.id.tv_keyset_name).text =
            walletGroup.deviceGroup?.externalDisplayLabel
        // With no balance entry for the group, both amount views keep whatever text they already
        // have.
        appState?.walletBalances?.get(walletGroup.id)?.let { walletBalance ->
            container.findViewById<TextView>(R.id.tv_btc_amt).text =
                CurrencyFormatter.format(walletBalance.combinedBalance, appState?.appCoin ?: Bitcoin)
            container.findViewById<TextView>(R.id.tv_fiat_amt).text =
                Dispatcher.currencyComposite?.displayBalance(walletBalance.combinedBalance, appState?.appCoin ?: Bitcoin)
        }
        // Pending signatures take priority and show only the need-signature badge. Otherwise, no
        // active wallet account shows the compromised badge, and an active one hides both.
        if (!walletGroup.pendingSignatureWalletAccounts.isNullOrEmpty()) {
            container.findViewById<View>(R.id.btn_need_signature).visibility = View.VISIBLE
            container.findViewById<View>(R.id.btn_compromised).visibility = View.GONE
        } else {
            // An unrecognised coin short code falls back to Bitcoin.
            val wa = appState?.latestActiveWalletAccount(walletGroup.deviceGroupId, Coin.fromShortCode(walletGroup.coinType) ?: Bitcoin)
            if (wa == null) {
                container.findViewById<View>(R.id.btn_need_signature).visibility = View.GONE
                container.findViewById<View>(R.id.btn_compromised).visibility = View.VISIBLE
            } else {
                container.findViewById<View>(R.id.btn_need_signature).visibility = View.GONE
                container.findViewById<View>(R.id.btn_compromised).visibility = View.GONE
            }
        }
        container.setOnClickListener {
            // Any exception from routing is logged rather than thrown, so a failed tap doesn't
            // propagate out of the click handler.
            try {
                activity?.let {
                    WalletAccountDetailRouter(it)
                        .onSelectWalletGroup(walletGroup.id)
                }
            } catch (ex: Exception) {
                logger.error(ex.safeMessage, ex)
            }
        }
        val dot = container.findViewById<ImageView>(R.id.iv_dot)
        // When a balance state exists, the dot is shown and tinted with its color. Otherwise the
        // elvis branch invokes the lambda, which hides the dot.
        Dispatcher.balanceComposite?.walletGroupBalanceState(walletGroup.id)?.let {
            dot.visibility = View.VISIBLE
            dot.imageTint(it.getColor())
        } ?: {
            dot.visibility = View.GONE
        }.invoke()
        // The return value is ignored by render; the row is already attached to the container.
        return container
    }

    companion object : LoggerCompanion(TeamListLayout::class)
}
