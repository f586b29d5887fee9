/*
 * Shows the weekly limits text in a TextSwitcher, then after five seconds swaps it for the yearly
 * text with slide-out and delayed-show animations. A tap on the switcher opens the activity's
 * limits tooltip, and the start time is stored on the activity.
 */
package casa.keys.vault.activity

import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import org.joda.time.DateTime

internal class LimitTextUpdater(
    private val limitTextSwitcher: TextSwitcher,
    private val activity: BuyBitcoinAmountActivity
) : Lambda<Unit>(2), Function2<String, String, Unit> {
    override fun invoke(weeklyLimitsText: String, yearlyLimitsText: String) {
        limitTextSwitcher.visibility = View.VISIBLE
        activity.limitAnimationStart = DateTime.now()
        limitTextSwitcher.animateFirstView = false
        try {
            // setFactory adds two child views. A switcher that already holds them makes
            // ViewSwitcher throw, and that exception is only logged, so a repeat call still
            // updates the text.
            limitTextSwitcher.setFactory {
                activity.layoutInflater.inflate(R.layout.partial_buy_bitcoin_limit_textview, limitTextSwitcher, false)
            }
        } catch (e: Exception) {
            BuyBitcoinAmountActivity.logger.error(e.safeMessage, e)
        }
        limitTextSwitcher.outAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right)
        limitTextSwitcher.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.delay_show)
        limitTextSwitcher.setText(weeklyLimitsText)
        // Handler() binds to the calling thread's Looper, so the yearly text is set on that same
        // thread 5000 ms later.
        Handler()
            .postDelayed(
                {
                    limitTextSwitcher.setText(
                        yearlyLimitsText
                    )
                },
                5000L)
        limitTextSwitcher.setOnClickListener {
            activity.showLimitsTooltip()
        }
    }
}
