package casa.keys.vault.logic

// Orders display models by signature state, highest ordinal first.
internal class SigStateDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // Arguments are swapped to reverse the order; a non-DisplayModel element throws
        // ClassCastException.
        return compareValues(
            (p1 as TransactionSignaturesLogic.DisplayModel).sigState.ordinal,
            (p0 as TransactionSignaturesLogic.DisplayModel).sigState.ordinal
        )
    }
}
