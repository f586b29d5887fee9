/*
 * Shows the review screen for a bank-funded (ACH) bitcoin purchase. It is built from a transfer
 * serialized into the launching intent, plus a wallet group id. Start it through the companion's
 * intent builder, because the lazy properties cast those extras to non-null types. render fills in
 * the amounts, price, fees and destination from the current currency composite and the app state.
 * The primary button dispatches a confirm-transfer action; on success it opens the purchase
 * success screen for a result, and that result closes this screen.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.jaeger.library.StatusBarUtil
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.sendwyre.SendWyreTransfer
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SendWyreConfirmTransferAction
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.redux.impl.composite.format
import casa.keys.vault.redux.impl.composite.formatNoDecimals
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showPriceInfoBottomSheet
import casa.keys.vault.ui.showWaitingPeriodBottomSheet
import casa.keys.vault.ui.showWyreTosBottomSheet
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class BuyBitcoinACHConfirmationActivity : ReduxHorizontalTransitionActivity() {
  val transfer: SendWyreTransfer by lazy {
    // A missing extra yields null, which then fails the cast to the non-null type, so this must
    // only be read for intents built by intent().
    intent.getStringExtra(KEY_TRANSFER)?.let { parser.deserialize(it, SendWyreTransfer::class) as SendWyreTransfer } as SendWyreTransfer
  }
  /**
   * Fails the same way as transfer if the wallet group id extra is absent.
   */
  val walletGroupId: String by lazy { intent.extras?.get(KEY_WALLET_GROUP_ID) as String }

  companion object : LoggerCompanion(BuyBitcoinACHConfirmationActivity::class) {
    private const val KEY_TRANSFER = "transfer"
    private const val KEY_WALLET_GROUP_ID = "wallet_group_id"

    /**
     * The transfer travels as a JSON string, which is what the lazy transfer property
     * deserializes.
     */
    fun intent(context: Context, transfer: SendWyreTransfer, walletGroupId: String): Intent =
        context.intentFor<BuyBitcoinACHConfirmationActivity>(
            KEY_TRANSFER to JsonParser.serialize(transfer),
            KEY_WALLET_GROUP_ID to walletGroupId
        )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_buy_bitcoin_ach_confirmation)
    inject(this)
    setupActionBarArrowOnly(this, R.color.white)
    StatusBarUtil.setTransparent(this)

    findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.review_buy)

    onClick(casa.keymaster.R.id.btn_primary) {
      confirmBuy()
    }
    onClick(R.id.iv_price_info) {
      showPriceInfoBottomSheet(this)
    }
    onClick(R.id.iv_waiting_period_info) {
      showWaitingPeriodBottomSheet(this)
    }
    onClick(R.id.tv_wyre_tos) {
      showWyreTosBottomSheet(this)

    }
  }

  private fun confirmBuy() {
    // Without a buy order id there is nothing to confirm, so the generic error handler runs with a
    // null error instead.
    transfer.buyOrderId?.let { transferId ->
      actionProgress(SendWyreConfirmTransferAction(transferId)) { dialog, action ->
        if (action.state is Action.State.Finished.Success) {
          dialog.dismiss()
          // The purchase success screen reports back with this request code
          startActivityForResult(
              BuyBitcoinPurchaseSuccessActivity.intent(this, transfer.sourceAmount, transfer.destAmount, walletGroupId, FundingSource.BANK),
              REQUEST_CODE_DEFAULT
          )
        } else {
          val e = (action.state as? Action.State.Finished.Failure)?.e
          e?.let { BaseActivity.logger.error(it.message, it) }
          commonErrorHandler(
              e as? Exception
          )
        }

        // The callback returns true for any finished state, success or failure, and false while
        // the action is still pending.
        action.state is Action.State.Finished
      }
    } ?: commonErrorHandler(null)
  }

  override fun render() {
    // The amount, price and fee views are only updated when both the composite and its current
    // currency are non-null; otherwise they keep their earlier text.
    safeLet(Dispatcher.currencyComposite, Dispatcher.currencyComposite?.currentCurrency()) { _, fiatCurrency ->

      findViewById<TextView>(R.id.tv_fiat_amt).text = fiatCurrency.format(transfer.sourceAmount)

      findViewById<TextView>(R.id.tv_btc_amt).text = "${CurrencyFormatter.formatLarge(transfer.destAmount, Bitcoin)} BTC"

      // The divide takes the scale of BigDecimal.ONE, which is 0, so the price is truncated to a
      // whole number. A rate of 0.00002 gives 50000, and 0.00003 gives 33333. Going through
      // toString avoids the binary expansion of the double.
      val price = BigDecimal.ONE.divide(BigDecimal(transfer.exchangeRate.toString()), RoundingMode.DOWN).toDouble()
      findViewById<TextView>(R.id.tv_price).text = fiatCurrency.formatNoDecimals(price)

      findViewById<TextView>(R.id.tv_total_purchase).text = fiatCurrency.format(transfer.sourceAmount)

      val processingFees = transfer.fees.feeForCurrency(fiatCurrency)

      // If no fee exists for this currency, both fee rows get null text.
      findViewById<TextView>(R.id.tv_processing_fees).text = processingFees?.let { fiatCurrency.format(it) }
      // The mining fee is derived as total fees minus the processing fee, e.g. 5.50 − 4.00 = 1.50.
      findViewById<TextView>(R.id.tv_mining_fees).text = processingFees?.let { processingFees ->
        fiatCurrency.format(transfer.totalFees - processingFees)
      }

    }

    // Titles the destination from the device group of this wallet group, and falls back to the
    // generic wallet name when the app state or the group is missing.
    findViewById<TextView>(R.id.tv_destination).text = dispatcher.appState
        ?.let { appState ->
          appState.deviceGroupForWalletGroupId(walletGroupId)
        }
        ?.let { group ->
          getBuyACHTitleString(this, group)
        }
        ?: getString(R.string.casa_wallet_titlecase)

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result from the success screen closes this screen, whatever its result code.
    if (requestCode == REQUEST_CODE_DEFAULT) {
      finish()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

}
