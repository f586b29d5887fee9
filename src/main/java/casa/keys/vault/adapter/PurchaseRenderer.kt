/*
 * Shows a pending bitcoin purchase as one row of a wallet's transaction list. The Renderers
 * library clones this prototype, inflates the row layout, then calls setUpView to cache the child
 * views and hookListeners to attach the row click. It then calls render each time a BuyBitcoinTx
 * is bound. render fills the title, date, a "+"-prefixed amount, a pending-days label and a green
 * dot from the current content. The click handler passes the purchase's account, vendor and
 * vendorId to the router.
 */
package casa.keys.vault.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.safeLet
import casa.keys.vault.safeToBigInteger
import casa.keys.vault.toolbox.toPrettyDateAndTime
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.balanceComposite

import com.pedrogomez.renderers.Renderer

import org.jetbrains.anko.find
import org.jetbrains.anko.textResource

class PurchaseRenderer(
    val coin: Coin,
    val router: WalletAccountDetailRouter,
    val deviceGroupId: String,
) : Renderer<BuyBitcoinTx>() {
    /**
     * These views are cached by setUpView and stay null until it runs; render reads them instead
     * of looking them up on every bind.
     */
    var titleView: TextView? = null
    var tvSubTitle: TextView? = null
    var signaturesText: TextView? = null
    var tvDays: TextView? = null
    var ivArrow: View? = null
    var tvAmount: TextView? = null
    var ivDot: ImageView? = null
    var tvSmallCta: TextView? = null

    /**
     * Made public so the Renderers builder can copy this prototype for each new row.
     */
    public override fun clone(): Any = super.clone()

    override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View {
        // attachToRoot is false because the RecyclerView attaches the row itself; a null inflater
        // fails fast instead of returning no view.
        val view = inflater?.inflate(R.layout.item_wallet_transaction, parent, false)
            ?: throw IllegalArgumentException("inflater was null")
        return view
    }

    override fun setUpView(rootView: View?) {
        rootView?.apply {
            // title and subtitle ids come from the keymaster resources
            titleView = find<TextView>(casa.keymaster.R.id.tv_title)
            tvSubTitle = find<TextView>(casa.keymaster.R.id.tv_subtitle)
            signaturesText = find<TextView>(R.id.tv_num_sigs_required)
            ivArrow = find<View>(R.id.iv_arrow)
            tvAmount = find<TextView>(R.id.tv_amount)
            tvDays = find<TextView>(R.id.tv_days)
            tvSmallCta = find<TextView>(R.id.tv_small_cta)
            ivDot = find<ImageView>(R.id.pending_badge)
        }
    }

    override fun hookListeners(rootView: View?) {
        rootView?.apply {
            setOnClickListener {
                // Routing happens only when walletAccountId, vendor and vendorId are all present,
                // so a tap on an incomplete purchase does nothing.
                safeLet(content.walletAccountId, content?.vendor, content.vendorId) {
                        walletAccountId,
                        vendor,
                        vendorId,
                    ->
                    router.onSelectPurchase(walletAccountId, vendor, vendorId)
                }
            }
        }
    }

    override fun render() {
        // Hidden before the safeLet block, so the small call-to-action stays hidden even if the
        // block does not run.
        tvSmallCta?.visibility = INVISIBLE
        safeLet(
            content,
            context.resources,
            titleView,
            tvSubTitle,
            signaturesText,
            tvAmount,
            ivArrow,
            tvDays,
            ivDot,
        ) {
                buyBitcoinTx,
                resources,
                titleView,
                tvSubTitle,
                signaturesText,
                tvAmount,
                ivArrow,
                tvDays,
                ivDot,
            ->
            val num = buyBitcoinTx.achDelay() ?: 1
            tvSubTitle.text = buyBitcoinTx.updatedAt.toPrettyDateAndTime()
            // The amount is converted to a BigInteger, formatted by the hide-aware balance display
            // for this device group, and prefixed with "+". If any step yields null, the text is
            // cleared.
            tvAmount.text = buyBitcoinTx.destinationAmount?.safeToBigInteger()?.let { amount ->
                Dispatcher.balanceComposite?.hideAwareBalanceDisplay(
                    amount,
                    deviceGroupId,
                )?.let { "+" + it }
            }
            titleView.textResource = casa.keys.vault.R.string.pending_purchase_titlecase
            tvDays.visibility = VISIBLE
            tvDays.text = context?.getString(
                if (num == 1) {
                    R.string.pending_purchase_single_item_template
                } else {
                    R.string.pending_purchase_multiple_item_template
                },
                num,
            )
            // Every visibility, rotation and tint is set explicitly because recycled rows may
            // still hold state from another transaction type.
            signaturesText.visibility = GONE
            tvSubTitle.text = buyBitcoinTx.createdAt.toPrettyDateAndTime()
            tvSubTitle.visibility = VISIBLE
            ivArrow.rotation = 0f
            ivDot.imageTint(R.color.light_green)
            ivDot.visibility = VISIBLE
        }
    }
}
