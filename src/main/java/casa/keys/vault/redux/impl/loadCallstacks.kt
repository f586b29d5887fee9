/*
 * Restores the wallet account list saved under "redux_state.callstacks" into the passed ObjectRef,
 * timing the read and the parse for the debug log. Absent data leaves the element null, and data
 * that fails to deserialize becomes an empty list with no error logged.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.toolbox.JsonParser

import kotlin.collections.emptyList
import kotlin.jvm.internal.Ref

import org.joda.time.DateTimeUtils

fun CasaReduxStore.loadCallstacks(walletAccounts: Ref.ObjectRef<List<WalletAccount>?>) {
    CasaReduxStore.logger.debug("start: redux_state.callstacks")
    val start = DateTimeUtils.currentTimeMillis()
    walletAccounts.element = dataStore.getString("redux_state.callstacks")?.let {
        try {
            var mid = DateTimeUtils.currentTimeMillis() - start
            // The runtime cast only checks for a List, so a parser result of another type throws
            // here and ends in the catch below as an empty list.
            val newWallets = JsonParser.deserialize(it, WalletAccount::class) as List<WalletAccount>
            val end = DateTimeUtils.currentTimeMillis()
            CasaReduxStore.logger.debug("load redux_state.callstacks size: ${it.length}, length: ${newWallets.size}, " +
                "took ${end - start}ms total, read: ${mid}, parse: ${end - start - mid}")
            newWallets
        } catch (e: Exception) {
            emptyList()
        }
    } ?: run {
        CasaReduxStore.logger.debug("load redux_state.callstacks empty, " +
            "took ${DateTimeUtils.currentTimeMillis() - start}ms")
        null
    }
}
