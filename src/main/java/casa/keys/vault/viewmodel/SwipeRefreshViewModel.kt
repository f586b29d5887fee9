/*
 * Gives subclasses one shared swipe-refresh state to toggle inside handleRefresh.
 */
package casa.keys.vault.viewmodel

import com.google.accompanist.swiperefresh.SwipeRefreshState

abstract class SwipeRefreshViewModel : BaseReduxViewModel() {

    val refreshState = SwipeRefreshState(isRefreshing = false)

    abstract fun handleRefresh()
}
