/*
 * Action carrying one Joda DateTime; as a plain class, it compares instances by reference, not by
 * time.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action
import org.joda.time.DateTime

class BitcoinHistoricalPricesUpdated(
    val time: DateTime
) : Action()
