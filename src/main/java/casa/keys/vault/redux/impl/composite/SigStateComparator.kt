/*
 * Sorts signature display models; passing b before a to compareValuesBy puts sigState ordinal 2
 * ahead of ordinal 1.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.logic.TransactionSignaturesLogic

// Descending by signature state ordinal.
class SigStateComparator<T> : Comparator<TransactionSignaturesLogic.DisplayModel> {
    override fun compare(a: TransactionSignaturesLogic.DisplayModel, b: TransactionSignaturesLogic.DisplayModel) =
        compareValuesBy(b, a) { it.sigState.ordinal }
}
