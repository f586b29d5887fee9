/*
 * Handles a failed gold purchase by logging it and passing a null error to the activity's common
 * error handler.
 */
package casa.keys.vault.ui.components

import androidx.appcompat.app.AppCompatActivity

import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.SelectPlanActivity
import casa.keys.vault.util.commonErrorHandler

/**
 * The activity must be a BaseActivity, or the cast throws ClassCastException on invoke.
 */
private class SilverUpsellPurchaseFailure(private val activity: AppCompatActivity) : () -> Unit {
  override fun invoke() {
    SelectPlanActivity.logger.debug("gold purchase onFailure")
    (activity as BaseActivity).commonErrorHandler(null)
  }
}
