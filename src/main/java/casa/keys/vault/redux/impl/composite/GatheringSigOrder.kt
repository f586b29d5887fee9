package casa.keys.vault.redux.impl.composite

import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx

// Transactions still gathering signatures come first, the rest newest first.
internal class GatheringSigOrder(private val gatheringSigIds: Set<String>) : Function2<Any, Any, Int> {
    /**
     * l is checked first; two gathering stubs compare as equal.
     */
    override fun invoke(l: Any, r: Any): Int =
        if (l is CasaTx.TxStub && gatheringSigIds.contains(l.id)) {
            if (r is CasaTx.TxStub && gatheringSigIds.contains(r.id)) 0 else -1
        } else if (r is CasaTx.TxStub && gatheringSigIds.contains(r.id)) {
            1
        } else {
            // Only TxStub and BuyBitcoinTx carry a date; anything else counts as 0 and sorts last.
            val lDate = when {
                l is CasaTx.TxStub -> l.updatedAt.millis
                l is BuyBitcoinTx -> l.updatedAt.millis
                else -> 0L
            }
            val rDate = when {
                r is CasaTx.TxStub -> r.updatedAt.millis
                r is BuyBitcoinTx -> r.updatedAt.millis
                else -> 0L
            }
            rDate.compareTo(lDate)
        }
}
