/*
 * Carries out account and subscription actions. It opens help and account pages in a browser, runs
 * an in-app purchase through Billing, and opens store subscriptions. It also picks between web and
 * in-app subscription management according to the user's tier.
 */
package casa.keys.vault.router

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.ManageSubscriptionActivity
import casa.keys.vault.activity.PurchaseSuccessActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SelectPlanActivity
import casa.keys.vault.model.User
import casa.keys.vault.toolbox.Billing
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState

import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class UserAccountRouter(val activity: ReduxBaseActivity) {
    companion object : LoggerCompanion(UserAccountRouter::class)

    fun purchaseHWWClick() {
        activity.browse("https://support.vault.example/hc/en-us/articles/where-to-purchase-your-hardware-device")
    }

    fun purchaseGoldClick() {
        // On success the purchase success screen opens with true; on failure the shared error
        // handler runs with null and an empty callback.
        activity.let {
            Billing(
                it,
                onSuccess = {
                    logger.debug("gold purchase onSuccess")
                    it.startActivity(PurchaseSuccessActivity.intent(it, true))
                },
                onFailure = {
                    logger.debug("gold purchase onFailure")
                    it.commonErrorHandler(null) { }
                },
            ).purchaseClick()
        }
    }

    fun openPlaystoreAccount() {
        // startActivity throws ActivityNotFoundException when no installed app can handle the view
        // intent; here that case shows an alert instead.
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")
                )
            )
        } catch (e: ActivityNotFoundException) {
            activity.alertDialog(R.string.error_generic_title, R.string.cant_open_play_store, R.string.ok, { })
        }
    }

    fun openCasaBaseAccount() {
        activity.browseWithHandoffToken("https://%s/settings")
    }

    fun onSelectManageSubscription() {
        // A null app state or user yields a null tier, which falls to the in-app screen; only
        // Diamond and Platinum go to the web account page.
        val user = appState?.user
        if (user?.tier == User.Tier.Diamond || user?.tier == User.Tier.Platinum)
            openCasaBaseAccount()
        else {
            activity.horizStartActivity(activity.intentFor<ManageSubscriptionActivity>())
        }
    }

    /**
     * Opens the same plan screen with the same FROM_SETTINGS flag as the upgrade route in
     * KeysetViewRouter, but through a plain startActivity rather than horizStartActivity.
     */
    fun onSelectSeePlans() = activity.startActivity(
        activity.intentFor<SelectPlanActivity>().putExtra("FROM_SETTINGS", true)
    )


}
