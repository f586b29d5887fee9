/*
 * Resets the app when a ClearCacheAction arrives. It invalidates the cache, clears the store,
 * removes the current user's password key from the safe store, and replaces the whole state with a
 * default CasaReduxState.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Cache
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.ClearCacheAction
import casa.keys.vault.redux.impl.composite.AppStatusComposite
import casa.keys.vault.redux.impl.safeStore
import casa.keys.vault.util.appState

class ClearCacheReducer(private val cache: Cache, private val casaReduxStore: CasaReduxStore) : Reducer() {

    /**
     * This matches on the action type alone. reduce still throws if the state is not a
     * CasaReduxState.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        action is ClearCacheAction

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        if (action !is ClearCacheAction || reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        } else {
            logger.info("clearing cache")
            cache.invalidate()
            casaReduxStore.clear()
            // Drop the stored password key of the current user
            appState?.user?.email?.let {
                // Nothing is removed when appState, its user or the email is null, or when
                // safeStore is null.
                safeStore?.remove(AppStatusComposite.canonicalizePwKey(it))
            }
            // The fresh default state discards everything the old state held, and no follow-up
            // action is dispatched.
            CasaReduxState() to null
        }

    companion object : LoggerCompanion(ClearCacheReducer::class)
}
