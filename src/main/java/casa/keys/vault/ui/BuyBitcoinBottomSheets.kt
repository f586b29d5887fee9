/*
 * Builds the bottom sheets of the buy flow: a limits sheet, two fixed notice sheets and a list of
 * recurring orders with cancel buttons. For limits, showBuyBitcoinLimits pairs each time window
 * with a fixed dollar cap and hands both, with the account's limits, to addLimitView, which reads
 * the remaining amount for that window, derives the used amount and fraction, and adds one bar row
 * to the container. Every sheet installs allowExpandedBottomSheetBehavior before being shown.
 */
package casa.keys.vault.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.sendwyre.SendWyreAccountLimits
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.DeleteRepeatBuyOrderAction
import casa.keys.vault.util.RecurringBuyStringUtils
import casa.keys.vault.util.inflateChild
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import org.jetbrains.anko.setTextResource

/**
 * Whole-number grouping pattern: 15000 prints as 15,000, fractions are rounded away, and the
 * trailing 0 keeps zero printing as 0.
 */
val numberFormatter = DecimalFormat("###,###,###,##0")

fun showBuyBitcoinLimits(context: Context, limits: SendWyreAccountLimits) {
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val contentView = layoutInflater.inflate(R.layout.dialog_buy_bitcoin_limits, null)
    val bottomSheetDialog = BottomSheetDialog(context)
    bottomSheetDialog.setContentView(contentView)

    val limitsViewGroup: ViewGroup = contentView.findViewById(R.id.vg_limits_container)
    limitsViewGroup.removeAllViews()

    with(limits) {
        // When the account's monthly limit exceeds 50k, the monthly cap shown is 50% above 50k.
        val monthlyLimit = achMonthlyLimit?.toLong()
        // Elvis binds tighter than >, so a null limit counts as 0: a 60,000 limit gives 75,000,
        // while 40,000 or null gives 50,000.
        val monthlyLimitWithExtraPadSpace = if (monthlyLimit ?: 0L > 50_000L) {
            (50_000 * 1.5).toLong()
        } else {
            50_000L
        }

        // The hours (168, 720, 1440, 8760) become the string keys looked up in the ACH map, and a
        // window whose key is absent shows no row.
        val limitsToShow = listOf(
            BuyLimit(24 * 7, R.string.week_caps, 25_000L),
            BuyLimit(24 * 30, R.string.month_caps, monthlyLimitWithExtraPadSpace),
            BuyLimit(24 * 60, R.string.sixtydays_caps, 75_000L),
            BuyLimit(24 * 365, R.string.year_caps, 250_000L)
        )

        limitsToShow.forEach { (hours, stringRes, limit) ->
            limitsViewGroup.addLimitView(hours, this, stringRes, limit.toBigDecimal())
        }
    }

    val okButton: View = contentView.findViewById(casa.keymaster.R.id.btn_primary)
    okButton.setOnClickListener {
        bottomSheetDialog.dismiss()
    }
    bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

    bottomSheetDialog.show()
}

private fun ViewGroup.addLimitView(
    hours: Int,
    limits: SendWyreAccountLimits,
    @StringRes labelStringRes: Int,
    staticLimit: BigDecimal
) {
    // Any missing level (no ACH map, no entry for the window, no USD entry) returns without adding
    // a row.
    val limit = (limits.ACH?.get(hours.toString())?.get("USD")?.availIn
        ?: return)
    // Used is the fixed cap minus the remaining amount: cap 25,000 with 10,000 remaining gives
    // 15,000 used.
    val limitUsed = staticLimit.subtract(limit)
    // Checked before the division below, which would throw for a zero divisor.
    if (staticLimit == BigDecimal.valueOf(0)) {
        return
    }
    val limitViewGroup = inflateChild(R.layout.partial_buy_bitcoin_limit_graph)

    // Two decimals with half-even rounding: 15,000 / 25,000 gives 0.60, which becomes the filled
    // bar's weight.
    val usedPercentage = limitUsed.divide(staticLimit, 2, RoundingMode.HALF_EVEN)
    val fullColoredBar = limitViewGroup.findViewById<View>(R.id.v_full_bar)
    // Weight is only set when the bar sits in a LinearLayout; reassigning layoutParams makes the
    // change take effect.
    fullColoredBar
            .layoutParams
            .let { it as? LinearLayout.LayoutParams }
            ?.apply {
                weight = usedPercentage.toFloat()
                fullColoredBar.layoutParams = this
            }

    limitViewGroup.findViewById<TextView>(R.id.tv_name)
            .apply { setTextResource(labelStringRes) }

    // The cap goes through toInt(), so any fraction is dropped before formatting; the result reads
    // like $15,000 / $25,000.
    limitViewGroup.findViewById<TextView>(R.id.tv_amount).apply {
        text =
                "$${numberFormatter.format(limitUsed)} / $${numberFormatter.format(staticLimit.toInt())}"
    }
}

fun showBuyMinimum(activity: BaseActivity) {
    val contentView = activity.layoutInflater.inflate(R.layout.dialog_buy_bitcoin_minimum, null)
    val bottomSheetDialog = BottomSheetDialog(activity)
    bottomSheetDialog.setContentView(contentView)
    val okButton: Button = contentView.findViewById(casa.keymaster.R.id.btn_primary)
    okButton.setOnClickListener {
        bottomSheetDialog.dismiss()
    }
    bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

    bottomSheetDialog.show()
}

fun showUnsupportedCurrencyPopup(activity: BaseActivity) {
    val contentView = activity.layoutInflater.inflate(R.layout.dialog_buy_bitcoin_unsupported_currency, null)
    val bottomSheetDialog = BottomSheetDialog(activity)
    bottomSheetDialog.setContentView(contentView)
    val okButton: Button = contentView.findViewById(casa.keymaster.R.id.btn_primary)
    okButton.setOnClickListener {
        bottomSheetDialog.dismiss()
    }
    bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)

    bottomSheetDialog.show()
}

/**
 * The settings of the recurring buys: one row per order, giving its amount and when it repeats,
 * with a button that cancels that order.
 */
fun showBuyBitcoinSettingsBottomSheet(activity: BaseActivity, orders: List<RepeatBuyOrder>) {
    val bottomSheetDialog = BottomSheetDialog(activity)
    val padding = dpToPx(20)
    val contentView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
    }
    // Each order adds a text row and a cancel button; an empty list leaves only the padded empty
    // layout.
    orders.forEach { order ->
        contentView.addView(TextView(activity).apply {
            text = "${order.currencyAmount.toPlainString()} ${order.currencyCode} · " +
                RecurringBuyStringUtils.getRecurringBuyFrequencyText(activity, order.createdAt, order.frequencyEnum)
        })
        contentView.addView(Button(activity).apply {
            setTextResource(R.string.cancel_titlecase)
            setOnClickListener {
                // With no Dispatcher instance nothing is sent, but the sheet still closes;
                // cancelling one order closes the whole sheet.
                Dispatcher.instance?.dispatch(DeleteRepeatBuyOrderAction(order.id))
                bottomSheetDialog.dismiss()
            }
        })
    }
    bottomSheetDialog.setContentView(contentView)
    bottomSheetDialog.setOnShowListener(allowExpandedBottomSheetBehavior)
    bottomSheetDialog.show()
}
