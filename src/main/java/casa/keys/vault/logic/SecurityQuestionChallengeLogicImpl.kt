/*
 * Runs a security-question recovery challenge: it fetches the questions, submits the answers and
 * reports each outcome to the Display on the Main dispatcher. Repository calls use success and
 * failure callbacks, and suspendCoroutine turns them into a suspending call, so a failure callback
 * becomes a thrown exception that is handled by its type. Both refresh and submit run in the scope
 * given through FactoryImpl. Submit keeps attemptCount across calls, so attempts are only counted
 * if the same instance is reused.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.model.RecoveryRequest
import casa.keys.vault.model.SecurityQA
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SecurityQuestionChallengeLogicImpl        (
    val display : SecurityQuestionChallengeLogic.Display,
    val coroutineScope: CoroutineScope,
    val repository: Repository) : SecurityQuestionChallengeLogic
{
    // Incremented on the Main dispatcher only when a submit gets a response; network or other
    // failures leave it unchanged.
    var attemptCount = 0

    override fun refresh() : Deferred<List<SecurityQA>> =
            coroutineScope.async {

                try {
                    // The repository callback must resume the continuation exactly once;
                    // resumeWithException rethrows here into the catch blocks below.
                    val qas = async(Dispatchers.IO) {
                        suspendCoroutine<List<SecurityQA>> { cont ->
                            repository.getRecoveryQuestions({ cont.resume(it)}, { cont.resumeWithException(it)})
                        }
                    }.await()

                    // The UI update is launched separately, so the Deferred completes with the
                    // list without waiting for the display.
                    coroutineScope.launch(Dispatchers.Main) {
                        display.display(qas)
                    }
                    qas
                }
                catch (e: UnknownHostException) {
                    // This handler comes before the generic Exception one, so an unresolved host
                    // is reported as a network error rather than an unknown one.
                    logger.error(e.message, e)
                    coroutineScope.launch(Dispatchers.Main) {
                        display.onNetworkError()
                    }
                    // A failed fetch still completes the Deferred normally, with an empty list
                    // instead of an exception.
                    emptyList<SecurityQA>()
                }
                catch (e: Exception) {
                    logger.error(e.message, e)
                    coroutineScope.launch(Dispatchers.Main) {
                        display.onUnknownError()
                    }

                    emptyList<SecurityQA>()
                }
            }

    override fun submit(sigId: String, qas: List<SecurityQA>) {
        coroutineScope.launch() {
            try {
                val request = withContext(Dispatchers.IO) {
                    suspendCoroutine<RecoveryRequest> { cont ->
                        repository.postRecoveryChallengeResponse(qas, sigId, {cont.resume(it)}, {cont.resumeWithException(it)})
                    }
                }

                coroutineScope.launch(Dispatchers.Main) {
                    // With three attempts, the first two non-Pending responses call
                    // onInvalidAnswers and the third calls transitionToAnswerFailure; a Pending
                    // response leads to success at any count.
                    attemptCount++

                    if (request.stateEnum == RecoveryRequest.State.Pending) {
                        display.transitionToAnswerSuccess()
                    }
                    else {
                        if (attemptCount >= 3) {
                            display.transitionToAnswerFailure()
                        } else {
                            display.onInvalidAnswers()
                        }
                    }
                }
            }
            catch (e: UnknownHostException) {
                logger.error(e.message, e)
                coroutineScope.launch(Dispatchers.Main) {
                    display.onNetworkError()
                }
            }
            catch (e: Exception) {
                logger.error("unknown error " + e.message, e)
                coroutineScope.launch(Dispatchers.Main) {
                    display.onUnknownError()
                }
            }
        }
    }

    class FactoryImpl (val display: SecurityQuestionChallengeLogic.Display, val repository: Repository) : SecurityQuestionChallengeLogic.Factory {
        /**
         * Each call builds a fresh instance whose attemptCount starts at 0.
         */
        override fun get(coroutineScope: CoroutineScope): SecurityQuestionChallengeLogic {
            return SecurityQuestionChallengeLogicImpl(display, coroutineScope, repository)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SecurityQuestionChallengeLogicImpl::class.java)
    }
}
