/*
 * Builds the pieces a wallet's transaction list needs. buildTxCollection sorts and filters
 * transactions and purchases into one collection. buildRendererBuilder picks a renderer for each
 * item by its class. requiredSigsToDisplayText turns a remaining-signature count into display
 * text.
 */
package casa.keys.vault.adapter

import android.content.res.Resources
import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.router.WalletAccountDetailRouter
import com.pedrogomez.renderers.AdapteeCollection
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RendererBuilder

	fun buildTxCollection(walletAccount: WalletAccount, txs: List<CasaTx.TxStub>, purchases: List<BuyBitcoinTx>? = null): AdapteeCollection<Any> {
	// Purchases default to null, so callers may pass transactions only.
	return ListAdapteeCollection(TransactionComposite.sortAndFilterTxsAndPurchases(walletAccount, txs, purchases))

	}

	fun buildRendererBuilder(coin: Coin,
	deviceGroupId: String,
	router: WalletAccountDetailRouter,
	walletAccount: WalletAccount): RendererBuilder<Any> {
	// TxStub items go to TransactionRenderer and BuyBitcoinTx items go to PurchaseRenderer.
	return RendererBuilder<Any>()
	.bind(CasaTx.TxStub::class.java, TransactionRenderer(coin, deviceGroupId, router, walletAccount))
	.bind(BuyBitcoinTx::class.java, PurchaseRenderer(coin, router, deviceGroupId))
	}

	fun requiredSigsToDisplayText(resources: Resources, numRemainingSigs: Int): String {
	// 0 and 1 get their own strings; any other count, such as 3, fills required_sigs_multiple with
	// "3".
	return when (numRemainingSigs) {
	0 -> resources.getString(R.string.required_sigs_zero)
	1 -> resources.getString(R.string.required_sigs_one)
	else -> resources.getString(R.string.required_sigs_multiple, numRemainingSigs.toString())
	}
	}
