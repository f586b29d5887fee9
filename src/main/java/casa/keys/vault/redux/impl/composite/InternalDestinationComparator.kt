/*
 * Orders internal destination display models; because b is passed to compareValuesBy before a, a
 * group needing 3 signatures sorts before one needing 2.
 */
package casa.keys.vault.redux.impl.composite

// Descending by required signatures.
class InternalDestinationComparator<T> : Comparator<TransactionComposite.InternalDestinationDisplayModel> {
    override fun compare(a: TransactionComposite.InternalDestinationDisplayModel, b: TransactionComposite.InternalDestinationDisplayModel) =
        compareValuesBy(b, a, { it.deviceGroup.requiredSignatures })
}
