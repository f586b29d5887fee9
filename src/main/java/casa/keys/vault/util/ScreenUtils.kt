package casa.keys.vault.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import casa.keys.vault.R
import casa.keys.vault.activity.AccountExpirationPromptActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.controller.HelpView
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.action.UpdateHiddenAssetsPeakAction
import casa.keys.vault.router.UserAccountRouter
import org.jetbrains.anko.browse
import unnamed.BottomNavigationRoute

/** Clears the task and starts the main screen again. */
fun Activity.restartToHomeActivity() = restartMainActivity(null)

/** Clears the task and starts the main screen again on its Buy tab. */
fun Activity.restartToBuyBitcoin() = restartMainActivity(BottomNavigationRoute.Buy.route)

/** The main screen, started at the bottom tab [startDestination] (a route) when given, in a new task. */
private fun Activity.restartMainActivity(startDestination: String?) {
    startActivity(Intent(this, MainActivity::class.java)
        .putExtra("start_destination", startDestination)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}

/** Opens help: the help view in a bottom sheet over a redux screen, the help centre in a browser elsewhere. */
fun Context.openHelpScreen() {
    (this as? ReduxBaseActivity)?.run { showScrollableBottomSheet(HelpView(this, this)) }
        ?: browse("https://help.support.example/hc/en-us")
}

/** Opens the screen that tells the user the membership has expired and offers to renew it. */
fun Activity.displayAccountExpirationBlock() = startActivity(Intent(this, AccountExpirationPromptActivity::class.java))

/** Opens the renewal of the membership: the web renewal page for Diamond and Platinum, the subscription screen otherwise. */
fun ReduxBaseActivity.openRenewMemberShipLink(tier: User.Tier?) {
    if (tier == User.Tier.Diamond || tier == User.Tier.Platinum) browseWithHandoffToken("https://support.example/annual-renewal")
    else UserAccountRouter(this).onSelectManageSubscription()
}

/**
 * Hides the keyset's assets again when they are shown for now; otherwise shows them, once the user
 * has confirmed the device credentials.
 */
fun ReduxBaseActivity.toggleViewHideAssetsCompose(deviceGroupId: String) {
    if (appState?.tempUnHiddenDeviceGroupId == deviceGroupId) {
        dispatcher.dispatch(UpdateHiddenAssetsPeakAction(null))
    } else {
        confirmUserCreds(
            { dispatcher.dispatch(UpdateHiddenAssetsPeakAction(deviceGroupId)) },
            title = getString(R.string.show_assets_prompt_title),
            subtitle = getString(R.string.show_assets_prompt_subtitle),
            description = getString(R.string.show_assets_prompt_description))
    }
}

/** Makes [button] toggle whether the keyset's assets are shown (see [toggleViewHideAssetsCompose]). */
fun ReduxBaseActivity.initHideAssetsClickListener(deviceGroupId: String, button: View) =
    button.setOnClickListener { toggleViewHideAssetsCompose(deviceGroupId) }
