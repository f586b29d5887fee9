/*
 * Thin loaders over CasaReduxStore. Three of them pass an empty Ref.ObjectRef to a store method
 * that fills its element, then return that element, which stays null when the store sets nothing.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.data.Coin
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.impl.composite.FiatCurrency
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun loadCasaState(store: CasaReduxStore): CasaReduxState? =
    Ref.ObjectRef<CasaReduxState>().also { store.loadLightState(it) }.element

internal fun loadFiatPrices(store: CasaReduxStore): Map<FiatCurrency, Map<Coin, Double>>? =
    Ref.ObjectRef<Map<FiatCurrency, Map<Coin, Double>>?>().also { store.loadLightMatrices(it) }.element

/**
 * Runs LoadStateLambda with this scope; state, startTime and store pass through unchanged.
 */
internal suspend fun CoroutineScope.loadStateTimed(state: CasaReduxState, startTime: Long, store: CasaReduxStore) =
    LoadStateLambda(state, startTime, store)(this)

internal fun loadWalletGroups(store: CasaReduxStore): List<WalletGroup>? =
    store.loadObjects(CasaReduxStore.REDUX_STATE_WALLETGROUPS)

internal fun loadWalletAccounts(store: CasaReduxStore): List<WalletAccount>? =
    Ref.ObjectRef<List<WalletAccount>?>().also { store.loadCallstacks(it) }.element
