/*
 * Rebuilds fiat price tables, keyed first by currency and then by coin, from the JSON map under
 * "redux_state.Matrices" and stores them in the passed ObjectRef. Outer keys go through
 * FiatCurrency.valueOf and inner keys through Coin.fromShortCode, and after that the USD table
 * must be present. Any exception along the way, such as an unknown currency name, is logged and
 * leaves the element null.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.data.Coin
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.toolbox.JsonParser

import kotlin.jvm.internal.Ref

import org.joda.time.DateTimeUtils

fun CasaReduxStore.loadLightMatrices(fiatPrices: Ref.ObjectRef<Map<FiatCurrency, Map<Coin, Double>>?>) {
    try {
        CasaReduxStore.logger.debug("start: redux_state.Matrices")
        var start = DateTimeUtils.currentTimeMillis()

        (dataStore.getString("redux_state.Matrices")?.let {
            try {
                var mid = DateTimeUtils.currentTimeMillis() - start
                val matrices = JsonParser.deserializeMap(it) as Map<String, Any?>
                val end = DateTimeUtils.currentTimeMillis()
                CasaReduxStore.logger.debug("load redux_state.Matrices size: ${it.length}, length: ${matrices.size}, " +
                        "took ${end - start}ms total, read: ${mid}, parse: ${end - start - mid}")
                matrices
            } catch (e: Exception) {
                // A parse failure gives an empty map, which has no USD entry, so this path also
                // ends with the element null.
                emptyMap()
            }
        } ?: run {
            CasaReduxStore.logger.debug("load redux_state.Matrices empty, " +
                    "took ${DateTimeUtils.currentTimeMillis() - start}ms")
            null
        })?.mapKeys { e ->
            FiatCurrency.valueOf(e.key)
        }?.mapValues { e ->
            (e.value as Map<String, Double>).mapKeys {
                Coin.fromShortCode(it.key)
            }.filterKeys { it != null }.mapKeys { it.key!! }
        }.run {
            fiatPrices.element = this
        }

        // A missing USD entry fails the whole load; a malformed one only drops the prices
        fiatPrices.element?.run {
            try {
                get(FiatCurrency.USD) as Map<Coin, Double>
            } catch (e : ClassCastException) {
                CasaReduxStore.logger.error(e.safeMessage, e)
                fiatPrices.element = null
            }
        }
    } catch (e: Exception) {
        CasaReduxStore.logger.error(e.safeMessage, e)
        fiatPrices.element = null
    }
}
