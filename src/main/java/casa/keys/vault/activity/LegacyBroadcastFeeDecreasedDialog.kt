package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.ui.alertDialog

/** Fee change indicates we should ask user whether or not to continue */
suspend fun TransactionSignaturesStatusActivity.legacyBroadcastFeeDecreasedDialog(
    e: TransactionSignaturesLogicImpl.FeeHasDecreased
) {
    // Yes hands this activity to FeeDecreasedYesContinue; Nevermind passes an empty handler, so
    // declining takes no further action.
    alertDialog(
        getString(R.string.are_you_sure),
        getString(R.string.fee_has_decreased_msg, e.change.toString()),
        R.string.yes_continue,
        FeeDecreasedYesContinue(this),
        R.string.nevermind,
        {}
    )
}
