/*
 * Shows one wallet transaction row in a list built with the Renderers library, for a given coin,
 * device group and wallet account. setUpView finds the row's child views and stores them in
 * nullable fields, and hookListeners attaches tap and long-press handlers to the row. render then
 * reads the bound content and sets icon, title, amount, status hint, signature count, dot and memo
 * from the state that TransactionComposite works out. Tap and long press pass the transaction to
 * the router, chosen by whether it has a txId.
 */
package casa.keys.vault.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.sendwyre.TxState
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.toPrettyDateAndTime
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.balanceComposite
import com.pedrogomez.renderers.Renderer
import org.jetbrains.anko.find
import org.jetbrains.anko.setTextResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

	/**
	 * The constructor values are shared by every row this renderer draws; only content changes per
	 * row.
	 */
	class TransactionRenderer(
	val coin: Coin,
	val deviceGroupId: String,
	val router: WalletAccountDetailRouter,
	val walletAccount: WalletAccount
	) : Renderer<CasaTx.TxStub>() {
	companion object {
	val logger: Logger = LoggerFactory.getLogger(TransactionRenderer::class.java)
	}

	/**
	 * These view fields stay null until setUpView fills them, and render reads them.
	 */
	var ivArrow: ImageView? = null
	var titleView: TextView? = null
	var subTitle: TextView? = null
	var tvAmount: TextView? = null
	var tvDays: TextView? = null
	var ivDot: ImageView? = null
	var tvSmallCta: TextView? = null
	var signaturesText: TextView? = null
	var tvMemo: TextView? = null

	/**
	 * Inflates without attaching to parent, so the list can attach the row itself; a null inflater
	 * throws.
	 */
	override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View = inflater?.inflate(R.layout.item_wallet_transaction, parent, false)
	?: throw IllegalArgumentException("inflater was null")

	override fun hookListeners(rootView: View?) {
	if (rootView == null) {
	return
	}
	// A transaction with a txId opens as completed; one without opens as in progress.
	rootView.setOnClickListener {
	content?.let { tx ->
	// Selected complete transaction
	if (tx.txId != null) {
	router.onSelectCompletedTx(tx)
	} else {
	// Selected potential transaction
	router.onSelectInProgressTx(tx)
	}
	}
	}

	// Long press deletes only transactions with no txId and consumes the event there; for all
	// others it returns false so the press is not consumed.
	rootView.setOnLongClickListener {
	content?.let { tx ->
	if (tx.txId == null) {
	router.onDeleteTx(tx)
	return@setOnLongClickListener true
	}
	}
	false
	}
	}

	override fun render() {
	// Every view except tvMemo, plus content and resources, is passed to safeLet; tvMemo is
	// updated with safe calls further down.
	safeLet(content, context.resources, titleView, subTitle, signaturesText, ivArrow, tvAmount, tvDays, ivDot, tvSmallCta) { tx, resources, titleView, subTitle, signaturesText, ivArrow, tvAmount, tvDays, ivDot, tvSmallCta ->
	val hideAwareAmt = Dispatcher.balanceComposite?.hideAwareBalanceDisplay(tx.displayAmt, deviceGroupId)

	// The days label is hidden on every render.
	tvDays.visibility = View.GONE

	val state = TransactionComposite.transactionState(tx, walletAccount, coin)
	val isConfirmedSend = state is TxState.ConfirmedSend

	// Set the arrow icon
			ivArrow.rotation = when (isConfirmedSend || state is TxState.PendingSend || state is TxState.GatheringSignatures) {
				// Confirmed sends, pending sends and signature-gathering transactions turn the
				// arrow 225 degrees; all other states leave it at 0.
				true -> 45f + 180f
				false -> 0f
			}

			subTitle.text = tx.updatedAt.toPrettyDateAndTime()
			subTitle.visibility = View.VISIBLE

	//  Set the title...
	titleView.setTextResource(
		when {
	isConfirmedSend -> R.string.sent_titlecase
	state is TxState.ConfirmedReceive -> R.string.received_titlecase
	state is TxState.PendingSend -> R.string.pending_titlecase
	state is TxState.PendingReceive -> R.string.pending_titlecase
	state is TxState.GatheringSignatures -> R.string.in_progress_titlecase
				else -> R.string.empty_string
			}
			)

	// Balance/amount
	tvAmount.text = when (isConfirmedSend || state is TxState.PendingSend) {
	// Sends get a minus sign, for example "0.5" becomes "-0.5"; other states get a plus sign, and
	// a null or blank amount shows nothing.
	true -> if (hideAwareAmt.isNullOrBlank().not()) "-$hideAwareAmt" else ""
	else -> if (hideAwareAmt.isNullOrBlank().not()) "+$hideAwareAmt" else ""
	}

			val smallCta = when {
				state is TxState.GatheringSignatures -> R.string.long_press_to_cancel
				state is TxState.PendingReceive || state is TxState.PendingSend -> R.string.unconfirmed_titlecase
				else -> null
			}

			if (smallCta == null) {
				// INVISIBLE keeps the hint's layout space even when there is no hint text.
				tvSmallCta.visibility = View.INVISIBLE
			} else {
				tvSmallCta.setTextResource(smallCta)
				tvSmallCta.visibility = View.VISIBLE
			}

			// Outside GatheringSignatures the count is -1, so the text is still set but the view
			// is GONE.
			val (numSigs, visibility) = when (state) {
				is TxState.GatheringSignatures -> state.numSigsTillSigned to View.VISIBLE
				else -> -1 to View.GONE
			}

					// Display the number of signatures remaining
			signaturesText.text = requiredSigsToDisplayText(resources, numSigs)
			signaturesText.visibility = visibility

					val (color, visibility1) = when {
				// Yellow marks signature gathering and light green marks pending transfers; the
				// dot is hidden in every other state.
				state is TxState.GatheringSignatures -> R.color.yellow_status to View.VISIBLE
				state is TxState.PendingSend || state is TxState.PendingReceive -> R.color.light_green to View.VISIBLE
				else -> android.R.color.transparent to View.INVISIBLE
			}

			ivDot.imageTint(color)
			ivDot.visibility = visibility1


			// Display The Memo for the transaction
			val copyTxNote = tx.memoComposite
			// With no memo, the text is cleared and the view collapses, so a recycled row keeps no
			// earlier memo.
			when (copyTxNote == null) {
				true -> {
					tvMemo?.text = null
					tvMemo?.visibility = View.GONE
				}
				else -> {
					tvMemo?.text = copyTxNote
					tvMemo?.visibility = View.VISIBLE
				}
			}
		}
	}

	override fun setUpView(rootView: View?) {
	// If the root view is null, abort
	if (rootView == null) {
	return
	}

	// Title and subtitle ids come from casa.keymaster.R, while the other ids come from this
	// module's R.
	titleView = rootView.find<TextView>(casa.keymaster.R.id.tv_title)
	subTitle = rootView.find<TextView>(casa.keymaster.R.id.tv_subtitle)
	signaturesText = rootView.find<TextView>(R.id.tv_num_sigs_required)
	ivArrow = rootView.find<ImageView>(R.id.iv_arrow)
	tvAmount = rootView.find<TextView>(R.id.tv_amount)
	tvMemo = rootView.find<TextView>(R.id.tv_memo)
	tvDays = rootView.find<TextView>(R.id.tv_days)
	ivDot = rootView.find<ImageView>(R.id.pending_badge)
	tvSmallCta = rootView.find<TextView>(R.id.tv_small_cta)
	}

	}
