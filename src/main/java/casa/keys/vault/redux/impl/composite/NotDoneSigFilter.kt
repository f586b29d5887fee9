/*
 * Returns true for any signature display model whose sigState is not Done, so filtering with it
 * drops completed ones.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.logic.TransactionSignaturesLogic

internal object NotDoneSigFilter : Function1<TransactionSignaturesLogic.DisplayModel, Boolean> {
    override fun invoke(sigDisplayModel: TransactionSignaturesLogic.DisplayModel) =
        sigDisplayModel.sigState != TransactionSignaturesLogic.SigState.Done
}
