/*
 * Persistence contract: load builds on a state, lightLoad takes none, persist saves one.
 */
package casa.keys.vault.redux

/**
 * persistance management
 */

abstract class ReduxStore {

    abstract suspend fun load(state: ReduxState): ReduxState
    abstract suspend fun lightLoad(): ReduxState
    abstract suspend fun persist(reduxState: ReduxState)

}
