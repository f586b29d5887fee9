/*
 * Branches on whether the key is restored: restored keys go straight to selection, others open
 * KeyNotRestoredActivity.
 */
package casa.keys.vault.activity

import casa.keys.vault.logic.TransactionSignaturesLogic
import casa.keys.vault.ui.horizStartActivityForResult
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT

suspend fun TransactionSignaturesStatusActivity.onSyncerCreateSelect(isRestored: Boolean) {
    if (isRestored) {
        // Selection starts from a NotPresent signature state.
        logic.onSelect(
            TransactionSignaturesLogic.DisplayModel(
                TransactionSignaturesLogic.SigState.NotPresent,
                "a"
            )
        )
    } else {
        // Launched for a result, so the activity can react when that screen closes.
        horizStartActivityForResult(
            AnkoInternals.createIntent(this, KeyNotRestoredActivity::class.java, emptyArray()),
            REQUEST_BACKUP_SIGN_OUT_AND_PROMPT
        )
    }
}
