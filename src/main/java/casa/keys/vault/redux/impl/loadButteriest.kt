/*
 * Loads the stored buy-bitcoin transaction history from the "redux_state.butteriest" string and
 * writes it into the caller's ObjectRef instead of returning it. A missing entry yields null,
 * while an entry that fails to parse yields an empty list, so callers can tell "never saved" from
 * "unreadable".
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.toolbox.JsonParser

import kotlin.collections.emptyList
import kotlin.jvm.internal.Ref

import org.joda.time.DateTimeUtils

fun CasaReduxStore.loadButteriest(buyBtcTxHistory: Ref.ObjectRef<List<BuyBitcoinTx>?>) {
    CasaReduxStore.logger.debug("start: redux_state.butteriest")
    val start = DateTimeUtils.currentTimeMillis()
    buyBtcTxHistory.element = dataStore.getString("redux_state.butteriest")?.let {
        try {
            // mid covers fetching the string, and end minus start minus mid is the parse time, so
            // with start=0, mid=3 and end=10 the log shows read 3 and parse 7.
            var mid = DateTimeUtils.currentTimeMillis() - start
            val newButteriest = JsonParser.deserialize(it, BuyBitcoinTx::class) as List<BuyBitcoinTx>
            val end = DateTimeUtils.currentTimeMillis()
            CasaReduxStore.logger.debug("load redux_state.butteriest size: ${it.length}, length: ${newButteriest.size}, " +
                    "took ${end - start}ms total, read: ${mid}, parse: ${end - start - mid}")
            newButteriest
        } catch (e: Exception) {
            emptyList()
        }
    } ?: run {
        CasaReduxStore.logger.debug("load redux_state.butteriest empty, " +
                "took ${DateTimeUtils.currentTimeMillis() - start}ms")
        null
    }
}
