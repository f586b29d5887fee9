/*
 * Presents an upsell screen whose four tappable views each log analytics events and then start a
 * purchase, open an external scheduling page, go straight to the main screen, or open the terms
 * page. The click listeners are attached in render() rather than onCreate, so they bind to the
 * layout that onCreate already set. Both the return from the scheduling page and the skip option
 * end in navigateToHome.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.toolbox.Billing
import casa.keys.vault.util.browseWithResult
import casa.keys.vault.util.commonErrorHandler
import org.jetbrains.anko.browse
import org.jetbrains.anko.find

class RegisterSilverGoldUpsellActivity : ReduxHorizontalTransitionActivity() {

    companion object {
        /**
         * Request code passed to browseWithResult and matched in onActivityResult to recognise the
         * return from the scheduling page.
         */
        const val SCHEDULE_CALL_RESULT_CODE = 777
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_silver_gold_upsell)
    }

    override fun render() {
        find<View>(R.id.get_started_btn).setOnClickListener {
            (application as Application).trackMixPanelEvent("Chose Gold Plan")
            (application as Application).trackBranchEvent("user.goldPlanSelected")
            // Billing gets this activity plus a success and a failure callback, and purchaseClick
            // starts the flow. On success the purchase-success screen opens with true as its flag.
            Billing(
                this,
                {
                    SelectPlanActivity.logger.debug("gold purchase onSuccess")
                    startActivity(PurchaseSuccessActivity.intent(this, true))
                },
                {
                    SelectPlanActivity.logger.debug("gold purchase onFailure")
                    commonErrorHandler(null) {}
                }
            ).purchaseClick()
        }
        find<View>(R.id.schedule_call_btn).setOnClickListener {
            (application as Application).trackMixPanelEvent("Schedule Premium Plan Call")
            (application as Application).trackBranchEvent("user.premiumPlanCallSchedule")
            browseWithResult("https://contact.company.example/meetings/advisor/introduction", SCHEDULE_CALL_RESULT_CODE)
        }
        find<View>(R.id.explore_free_wallet_tv).setOnClickListener {
            (application as Application).trackMixPanelEvent("Chose Silver Plan")
            (application as Application).trackBranchEvent("user.silverPlanSelected")
            navigateToHome()
        }
        find<View>(R.id.review_terms_ll).setOnClickListener {
            browse("https://company.example/terms-of-service")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, including a cancel, leads home once the scheduling page returns.
        if (requestCode == SCHEDULE_CALL_RESULT_CODE) {
           navigateToHome()
        }
    }

    private fun navigateToHome() {
        val intent = Intent(
                this,
                MainActivity::class.java
        )
        // makeRestartActivityTask builds an intent that clears the current task and starts
        // MainActivity as its new root, so back does not return to this screen.
        startActivity(Intent.makeRestartActivityTask(intent.component))
    }
}
