package casa.keys.vault.redux.impl

import casa.keys.vault.DataStore
import casa.keys.vault.Keys
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.redux.impl.composite.ReduxComposite
import casa.keys.vault.safeLet

/**
 * These five are top-level, so every CasaReduxState shares them, and composite() returns null
 * until all five are assigned.
 */
var deviceOnlyDataStore: DataStore? = null
var safeStore: SafeStore? = null
var repository: Repository? = null
var keys: Keys? = null
var parser: Parser? = null
var hasLoadedCachedState = false

// Builds the composite only once every dependency has been set; otherwise yields null.
fun CasaReduxState.composite() = safeLet(
    safeStore, repository, keys, deviceOnlyDataStore, parser
) { safeStore: SafeStore,
    repository: Repository,
    keys: Keys,
    deviceOnlyDataStore: DataStore,
    parser: Parser ->
    ReduxComposite(
        state = this,
        repository = repository,
        safeStore = safeStore,
        keys = keys,
        deviceOnlyDataStore = deviceOnlyDataStore,
        parser = parser
    )
} as ReduxComposite?
