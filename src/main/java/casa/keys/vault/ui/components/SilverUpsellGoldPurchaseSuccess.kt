/*
 * Handles a successful gold purchase by logging it and then starting the purchase success screen
 * from the stored context.
 */
package casa.keys.vault.ui.components

import android.content.Context

import casa.keys.vault.activity.PurchaseSuccessActivity
import casa.keys.vault.activity.SelectPlanActivity

private class SilverUpsellGoldPurchaseSuccess(private val context: Context) : () -> Unit {
  override fun invoke() {
    SelectPlanActivity.logger.debug("gold purchase onSuccess")
    context.startActivity(PurchaseSuccessActivity.intent(context, true))
  }
}
