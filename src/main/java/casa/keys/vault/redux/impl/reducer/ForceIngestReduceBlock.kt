package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState

import kotlinx.coroutines.supervisorScope

/**
 * Runs the force-ingest work in a supervisor scope so that one failing child
 * does not cancel the others.
 */
@Suppress("BlockingMethodInNonBlockingContext")
internal class ForceIngestReduceBlock(
    private val reduxState: ReduxState,
    private val action: Action,
    private val reducer: ForceIngestReducer
) {
    /**
     * supervisorScope returns only after every child started in the block has finished, so the
     * call awaits all the fetches.
     */
    suspend operator fun invoke() = supervisorScope {
        forceIngestReduceBody(reducer, reduxState, action)
    }
}
