/*
 * Builds the loaded CasaReduxState from the current state. Wallet groups, wallet accounts and
 * transactions are fetched at the same time on the IO dispatcher, inside the caller's scope.
 * Meanwhile, per-user debit card and bio info are read from the store's safe store. All results
 * are merged into a copy of the state, with null collections and settings replaced by defaults.
 * The time elapsed since startTime is then logged.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.sendwyre.DebitCardInfo
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.toolbox.JsonParser
import java.math.BigInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.joda.time.DateTimeUtils

internal class LoadStateLambda(
    private val state: ReduxState, private val startTime: Long, private val store: CasaReduxStore
) {
    suspend operator fun invoke(scope: CoroutineScope): CasaReduxState {
        // load wallet groups etc in parallel
        val walletGroups: Deferred<List<WalletGroup>?> =
            scope.async(Dispatchers.IO) {
                loadWalletGroups(store)
            }
        val walletAccounts: Deferred<List<WalletAccount>?> =
            scope.async(Dispatchers.IO) {
                loadWalletAccounts(store)
            }
        val transactions: Deferred<Map<String, List<CasaTx.TxStub>>?> =
            scope.async(Dispatchers.IO) {
                // loadTransactions fills the ref's element as an out-parameter; if it leaves it
                // unset, the element stays null and becomes an empty map below.
                Ref.ObjectRef<Map<String, List<CasaTx.TxStub>>?>().also { store.loadTransactions(it) }.element
            }

        // Throws ClassCastException if the state is any other ReduxState type.
        val casaState = state as CasaReduxState
        // card and bio info are only stored per user
        val ch = casaState.copy(
            debitCardInfo = casaState.user
                ?.let { store.safeStore.get(CasaReduxStore.keyForDebitCardInfo(it.id)) }
                ?.let { JsonParser.deserialize(it, DebitCardInfo::class) as DebitCardInfo },
            bioInfo = casaState.user
                ?.let { store.safeStore.get(CasaReduxStore.keyForBioInfo(it.id)) }
                ?.let { JsonParser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo },
            walletGroups = walletGroups.await(),
            walletAccounts = walletAccounts.await(),
            transactions = transactions.await() ?: emptyMap(),
            minFeeRateTestnet = casaState.minFeeRateTestnet ?: BigInteger.valueOf(2000),
            appCoinStr = casaState.appCoinStr ?: Bitcoin.shortCode,
            recoveryHealthChecks = casaState.recoveryHealthChecks ?: emptyList(),
            recoveryDataResets = casaState.recoveryDataResets ?: emptyList()
        )
        CasaReduxStore.logger.debug("full load time: ${DateTimeUtils.currentTimeMillis() - startTime}ms")
        return ch
    }
}
