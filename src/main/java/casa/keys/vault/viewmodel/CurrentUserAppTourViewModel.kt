/*
 * Keeps the app-tour UI state in step with the dispatcher's current user. It registers as an
 * observer in onCreate, rebuilds the state on every update notification, and lets the overlay be
 * dismissed locally. The state is Compose-observable, and only this view model writes it.
 */
package casa.keys.vault.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.appState
import casa.keys.vault.safeLet
import java.util.Observable

class CurrentUserAppTourViewModel() : BaseReduxViewModel() {
    var uiState by mutableStateOf(CurrentUserAppTourUiState())
        private set

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The observer is registered before the first refresh, so any change made after that
        // refresh still triggers update.
        dispatcher?.addObserver(this)
        this.updateUiState()
    }

    override fun updateUiState() {
        val tier = Dispatcher.instance?.appState?.user?.tier
        val user = Dispatcher.instance?.appState?.user
        // For example, a first-time user gets hasSeenOverlay set to true, so the overlay is
        // skipped. A returning user keeps the previous value, which stays false until
        // onClickOverlayContinue.
        safeLet(tier, user) { tier, user ->
            val returningUser = user.isReturningUser()
            this.isLoading.value = false
            uiState = uiState.copy(
                hasSeenOverlay = uiState.hasSeenOverlay || returningUser.not(),
                isCurrentUser = returningUser,
                isGoldUser = tier == User.Tier.Gold
            )
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        updateUiState()
    }

    fun onClickOverlayContinue() {
        // This value survives later refreshes, because updateUiState ORs the new result with the
        // existing flag.
        uiState = uiState.copy(hasSeenOverlay = true)
    }
}
