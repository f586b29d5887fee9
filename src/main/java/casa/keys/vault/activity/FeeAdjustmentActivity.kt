/*
 * Shows the fee choices for one transaction and returns the chosen fee rate to the caller.
 * onCreate restores the transaction from its intent extra, asks the transaction composite for fee
 * display models, and reloadDisplayModels draws one row per model. Tapping a row stores it in
 * selectedOption and redraws the marks through updateSelected. Tapping the Custom row also opens
 * CustomFeeActivity, and the rate it returns rebuilds the models. The continue button sends back
 * the selected rate under "manual_fee_rate", or cancels if no row was tapped.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.redux.impl.composite.format
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.transactionComposite

import java.math.BigInteger

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource

class FeeAdjustmentActivity : BaseActivity() {

    companion object : LoggerCompanion(FeeAdjustmentActivity::class) {

        /**
         * Stores the transaction as a JSON string under the "transaction" extra, which tx reads
         * back.
         */
        fun intent(context: Context, transaction: CasaTx.Transaction): Intent {
            return context.intentFor<FeeAdjustmentActivity>(
                "transaction" to JsonParser.serialize(transaction)
            )
        }
    }

    private val optionContainer by lazy { findViewById<ViewGroup>(R.id.vg_option_container) }

    /**
     * The activity must be started with the "transaction" extra, since the final cast fails on
     * first access when it is missing.
     */
    val tx: CasaTx.Transaction by lazy {
        intent.getStringExtra("transaction")?.let {
            parser.deserialize(it, CasaTx.Transaction::class) as CasaTx.Transaction
        } as CasaTx.Transaction
    }

    private var selectedOption: TransactionComposite.Fees.DisplayModel? = null
    private var txModels: List<TransactionComposite.Fees.DisplayModel> = emptyList()
    /**
     * Holds the last rate returned by the custom fee screen. It stays zero until one comes back
     * and is passed to that screen as its starting value.
     */
    private var customFeeRate = BigInteger.ZERO

    private val customFeeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A returned rate of 5 becomes 5 here, and 5000 goes to getFeeDisplayModels. The rows
        // divide feeRate by 1000, so they show 5 again. A missing extra gives zero.
        customFeeRate = BigInteger.valueOf(
            (result.data?.getIntExtra("manual_fee_rate", 0) ?: 0).toLong()
        )

        // Load the newly built model with the adjusted custom value
        Dispatcher.transactionComposite
            ?.getFeeDisplayModels(tx, customFeeRate * 1000.toBigInteger())
            ?.let { models ->
                txModels = models
                // Selects the rebuilt Custom model, so the Custom row stays checked after the
                // reload.
                selectedOption = models.find { it.speed == TransactionComposite.Fees.Speed.Custom }
                reloadDisplayModels()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fee_adjustment)
        inject()
        setStatusBarColor(R.color.black)

        onClick(R.id.btn_close) {
            finish()
        }
        // Without a tapped row, the result is canceled even though the default Normal row may show
        // a check mark.
        onClick(casa.keymaster.R.id.btn_continue) {
            selectedOption?.let { selected ->
                finishWithOK("manual_fee_rate" to selected.feeRate.toInt())
            } ?: run {
                finishWithCanceled()
            }
        }

        optionContainer.removeAllViews()

        // If no composite is available, nothing is drawn and txModels stays empty.
        Dispatcher.transactionComposite
            ?.getFeeDisplayModels(tx)
            ?.let { txModels = it }
            ?.also { reloadDisplayModels() }
    }

    /**
     * Rebuilds every row from txModels and tags each row with its model, which updateSelected
     * relies on. If no currency is set, prices are formatted in USD.
     */
    private fun reloadDisplayModels() {
        val currency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
        optionContainer.removeAllViews()

        txModels.forEach { model ->
            val child = optionContainer.inflateChild(R.layout.item_fee_option)
            // A Custom model whose price is null or below 1e-7 counts as not yet set. Its row
            // shows a prompt instead of a price and hides the rate line.
            val customFeeSelected = model.speed == TransactionComposite.Fees.Speed.Custom && (model.price ?: 0.0) < 1e-7
            val priceText =
                if (customFeeSelected) getString(R.string.set_custom_fee_rate) else getString(
                    R.string.fee_price_template,
                    currency.format(model.price), model.fee
                )

            child.findViewById<TextView>(R.id.tv_top).textResource = model.speed.getDisplayTitle()
            child.findViewById<TextView>(R.id.tv_middle).text = priceText
            // The feeRate is divided by 1000 for display. For example, 2000 shows as 2 and picks
            // the plural form for quantity 2.
            child.findViewById<TextView>(R.id.tv_bottom).text =
                child.resources.getQuantityString(
                    R.plurals.fee_rate_template,
                    model.feeRate.toInt() / 1000,
                    model.feeRate / 1000.toBigInteger()
                )
            child.findViewById<TextView>(R.id.tv_bottom).visibility =
                if (customFeeSelected) View.GONE else View.VISIBLE

            child.findViewById<View>(R.id.chevron).isVisible =
                model.speed == TransactionComposite.Fees.Speed.Custom
            child.setOnClickListener {
                selectedOption = model
                updateSelected()

                if (model.speed == TransactionComposite.Fees.Speed.Custom) customFeeLauncher.launch(
                    CustomFeeActivity.intent(
                        child.context,
                        customFeeRate.toInt(),
                        model.vbytes.toDouble()
                    ), horizActivityOptions()
                )
            }
            child.tag = model
        }
        // Adds one extra row with no tag and a hidden image after the fee rows.
        optionContainer.inflateChild(R.layout.item_fee_option)
            .findViewById<ImageView>(casa.keymaster.R.id.image).apply { isInvisible = true }
        updateSelected()
    }

    private fun updateSelected() {
        optionContainer.children.forEach { child ->
            val item = child.tag as? TransactionComposite.Fees.DisplayModel
            val imageView = child.findViewById<ImageView>(casa.keymaster.R.id.image)
            // The order of the when branches matters. A speed equal to the selected one is checked
            // first. With nothing selected and no manualFeeRate on the transaction, Normal is
            // checked. Once any row is selected, all other rows are hollow. Otherwise isCurrent
            // decides. The untagged trailing row has a null speed, which matches a null
            // selectedOption, but its image is hidden.
            val imageId = item?.speed.let { itemSpeed ->
                when {
                    itemSpeed == selectedOption?.speed -> R.drawable.ic_white_check
                    itemSpeed == TransactionComposite.Fees.Speed.Normal && tx.manualFeeRate == null && selectedOption == null -> {
                        R.drawable.ic_white_check
                    }
                    selectedOption != null -> R.drawable.ic_circle_white_hollow
                    else -> when (item?.isCurrent) {
                        true -> R.drawable.ic_white_check
                        else -> R.drawable.ic_circle_white_hollow
                    }
                }
            }
            imageView.imageResource = imageId
        }
    }
}

/**
 * Maps each speed to the string resource used as the row's top title.
 */
fun TransactionComposite.Fees.Speed.getDisplayTitle(): Int = when (this) {
    TransactionComposite.Fees.Speed.Fast -> R.string.fast_fee_title
    TransactionComposite.Fees.Speed.Normal -> R.string.normal_fee_title
    TransactionComposite.Fees.Speed.Slow -> R.string.slow_fee_title
    TransactionComposite.Fees.Speed.Custom -> R.string.custom_fee_title
}
