/*
 * Shows the excess funds upsell dialog for the current user's tier. It opens and closes with the
 * activity's shouldShowExcessFundsDialog state and shares the bottom bar visibility states.
 */
package casa.keys.vault.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.components.custom.ExcessFundsUpsellDialog
import casa.keys.vault.util.appState

@Composable
internal fun ExcessFundsDialogContent(
    mainActivity: MainActivity,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>,
) {
    // Tier is null when there is no dispatcher, app state or user yet
    val userTier: User.Tier? = Dispatcher.instance?.appState?.user?.tier
    // isOpen receives the state object rather than its value, so the dialog follows later changes.
    ExcessFundsUpsellDialog(
        tier = userTier,
        isOpen = mainActivity.shouldShowExcessFundsDialog,
        bottomBarVisible = bottomBarVisible,
        animateBottomBarVisibility = animateBottomBarVisibility
    )
}
