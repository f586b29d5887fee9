/*
 * Polls the repository every five seconds for one signature id, passing each result to the
 * caller's success or failure callback until stop() is called.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.Repository
import casa.keys.vault.model.CasaTx
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SignaturePoller(
    val sigId: String,
    val repository: Repository,
    val onSuccess: (CasaTx.Transaction.Signature) -> Unit,
    val onFailure: (Exception) -> Unit
) : Poller(5) {

    override var logger: Logger = LoggerFactory.getLogger(SignaturePoller::class.java)

    override suspend fun pollAction() {
        repository.getSignature(sigId, onSuccess, onFailure)
    }
}
