/*
 * Acts as a predicate that keeps only display models whose signature state is anything other than
 * Done.
 */
package casa.keys.vault.logic

internal object NotDoneSigFilter : (TransactionSignaturesLogic.DisplayModel) -> Boolean {
    override fun invoke(it: TransactionSignaturesLogic.DisplayModel): Boolean =
        it.sigState != TransactionSignaturesLogic.SigState.Done
}
