/*
 * Loads per-key lists of transaction stubs from the JSON map under "redux_state.transactions". The
 * outer map is parsed first, and each value is then deserialized on its own as TxStub entries.
 * Missing data sets the ObjectRef to null, and an unparsable outer map sets it to an empty map.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.safeMessage
import casa.keys.vault.model.CasaTx
import casa.keys.vault.toolbox.JsonParser

import kotlin.jvm.internal.Ref

import org.joda.time.DateTimeUtils

fun CasaReduxStore.loadTransactions(transactions: Ref.ObjectRef<Map<String, List<CasaTx.TxStub>>?>) {
    try {
        CasaReduxStore.logger.debug("start: redux_state.transactions")
        var start = DateTimeUtils.currentTimeMillis()

        (dataStore.getString("redux_state.transactions")?.let {
            try {
                var mid = DateTimeUtils.currentTimeMillis() - start
                val txMap = JsonParser.deserializeMap(it) as Map<String, Any?>
                val end = DateTimeUtils.currentTimeMillis()
                CasaReduxStore.logger.debug("load redux_state.transactions size: ${it.length}, length: ${txMap.size}, " +
                        "took ${end - start}ms total, read: ${mid}, parse: ${end - start - mid}")
                txMap
            } catch (e: Exception) {
                emptyMap()
            }
        } ?: run {
            CasaReduxStore.logger.debug("load redux_state.transactions empty, " +
                    "took ${DateTimeUtils.currentTimeMillis() - start}ms")
            null
        })?.mapValues {
            JsonParser.deserialize(it.value, CasaTx.TxStub::class)
        }.run {
            transactions.element = this as Map<String, List<CasaTx.TxStub>>?
        }
    } catch (e: Exception) {
        CasaReduxStore.logger.error(e.safeMessage, e)
    }
}
