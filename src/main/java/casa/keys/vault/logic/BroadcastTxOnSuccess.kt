/*
 * Wraps a transaction continuation as a success callback that resumes the awaiting coroutine with
 * the transaction.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BroadcastTxOnSuccess(
    private val continuation: Continuation<CasaTx.Transaction>,
) : (CasaTx.Transaction) -> Unit by continuation::resume
