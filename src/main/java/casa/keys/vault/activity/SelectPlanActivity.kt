/*
 * Plan-selection screen: each plan button records analytics events, then takes one of three
 * actions. It either restarts into the main screen, starts a Billing purchase flow, or opens a
 * meeting page in the browser. render uses the app state to hide plan cards that don't fit the
 * current user. Back goes to the previous screen only when the extra marks a launch from settings.
 * Otherwise back, like the Silver choice, restarts the task at MainActivity.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.isVisible

import casa.keys.vault.Application
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.toolbox.Billing
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withAppState

import org.jetbrains.anko.browse

class SelectPlanActivity : ReduxBaseActivity() {

  companion object : LoggerCompanion(SelectPlanActivity::class) {
    const val FROM_SETTINGS = "FROM_SETTINGS"
  }

  /**
   * False when the extra or the whole extras bundle is missing.
   */
  val isFromSettings by lazy {
    intent.extras?.get(FROM_SETTINGS) as Boolean? ?: false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_plan)

    findViewById<TextView>(R.id.tv_diamond_title).run {
      // The gradient spans the measured width of the title string and one text size in height;
      // CLAMP holds the end colours past those bounds.
      val widthTest = paint.measureText(getString(R.string.diamond_titlecase))
      val textShader = LinearGradient(0f, 0f, widthTest, textSize, intArrayOf(
          Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFE4FDFF"), Color.parseColor("#FFEBE2FF"),
          Color.parseColor("#FFFFE3F9"), Color.parseColor("#FFFFE4F3")),
          floatArrayOf(0.0f, 0.368339f, 0.6516325f, 0.86330765f, 1f), Shader.TileMode.CLAMP)
      // The shader on the TextView's own paint colours the title text with the gradient.
      paint.setShader(textShader)
    }

    onClick(R.id.btn_select_wallet) {
      (application as Application).trackMixPanelEvent("Chose Silver Plan")
      (application as Application).trackBranchEvent("user.silverPlanSelected")
      next()
    }

    onClick(R.id.btn_select_gold) {
      (application as Application).trackMixPanelEvent("Chose Gold Plan")
      (application as Application).trackBranchEvent("user.goldPlanSelected")
      // The success and failure lambdas are passed to Billing, and purchaseClick starts the
      // purchase.
      Billing(
          this,
          {
            logger.debug("gold purchase onSuccess")
            // Opens PurchaseSuccessActivity with its flag set to true.
            startActivity(PurchaseSuccessActivity.intent(this, true))
          },
          {
            logger.debug("gold purchase onFailure")
            // Hands the shared error handler a null error and an empty follow-up action.
            commonErrorHandler(null) { }
          }
      ).purchaseClick()
    }

    onClick(R.id.btn_select_platinum) {
      (application as Application).trackMixPanelEvent("Chose Platinum Plan")
      (application as Application).trackBranchEvent("user.platinumPlanSelected")
      val platinumMeetingUrl = "https://meetings.example/meetings/advisor/introduction-to-multisig"
      browse(platinumMeetingUrl)
    }

    onClick(R.id.btn_select_diamond) {
      (application as Application).trackMixPanelEvent("Chose Diamond Plan")
      (application as Application).trackBranchEvent("user.diamondPlanSelected")
      val diamondMeetingUrl = "https://meetings.example/meetings/advisor/introduction-to-multisig"
      browse(diamondMeetingUrl)
    }
  }

  override fun render() {
    withAppState {
      // With no user, nothing is changed and the cards keep their layout visibility.
      val user = it.user ?: return@withAppState

      // The Silver card shows only for a Silver-tier user whose walletGroups is null or empty.
      findViewById<View>(R.id.vg_silver).isVisible = (it.walletGroups == null ||
          it.walletGroups!!.isEmpty()) && user.tier == User.Tier.Silver

      // The Gold card is hidden once the user is already on the Gold tier.
      findViewById<View>(R.id.vg_gold).isVisible = !(user.tier == User.Tier.Gold)
    }
  }

  override fun onBackPressed() {
    if (isFromSettings) {
      super.onBackPressed()
    } else {
      next()
    }
  }

  private fun next() {
    // makeRestartActivityTask clears the task and makes MainActivity its root, so back can't
    // return here.
    startActivities(
        mutableListOf(Intent.makeRestartActivityTask(Intent(this, MainActivity::class.java).component)).toTypedArray())
  }

}
