/*
 * Runs the security-question setup flow: it lists questions from a bundled text asset, checks
 * answers, and keeps the answered pairs as serialized JSON under one repository key. Each
 * confirmed answer is appended and saved, then the total count and the current user decide the
 * next step. Below three pairs it only reports progress. A user who already has recovery questions
 * gets a reset action; otherwise the pairs are posted, the user is fetched again and stored, and
 * the local pairs are cleared. Background work is launched on IO inside a Main-bound supervisor
 * scope, so one failed child does not cancel the others.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.AssetFileSystem
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.logic.SecurityQuestionLogic.Question
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.User
import casa.keys.vault.model.questionSet
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.ResetSecurityQuestionsAction
import casa.keys.vault.redux.impl.action.UserModelUpdatedAction
import casa.keys.vault.util.appState

import java.net.UnknownHostException
import java.nio.charset.Charset

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("EXPERIMENTAL_API_USAGE")
class SecurityQuestionLogicImpl(
        val display: SecurityQuestionLogic.Display,
        val assetFileSystem: AssetFileSystem,
        val repository: Repository,
        val parser: Parser,
        val appState: AppState) : SecurityQuestionLogic {
    /**
     * A supervisor job keeps a failure in one launched child from cancelling the scope or its
     * siblings; it is created on first use.
     */
    val supervisorJob: CompletableJob by lazy {
        SupervisorJob()
    }

    val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }

    /**
     * This is recomputed on every read, so a save is seen by the next access. A missing key or a
     * null parse result gives an empty list.
     */
    private val qas: List<SecurityQA>
        get() = parser.deserialize(repository.getString(SECURITY_QUESTIONS) ?: "[]", SecurityQA::class) as List<SecurityQA>? ?: emptyList()

    /**
     * The asset is decoded with the platform default charset, and each nonblank line is one
     * question. A line is Finished only if its exact text is in the set derived from the stored
     * pairs. For example, with one stored pair for line A, A is Finished and every other line is
     * Unpicked.
     */
    override suspend fun getAllQuestions(): List<Question> {
        val securityQuestions = assetFileSystem
                .open(SECURITY_QUESTIONS_FILE_PATH)
                .use { it.readBytes() }
                .toString(Charset.defaultCharset())
        val questionSet = qas.questionSet
        return securityQuestions.lines()
                .filter { it.isNotBlank() }
                .map { Question(it, if (questionSet.contains(it)) Question.State.Finished else Question.State.Unpicked) }
    }

    override fun answerSet(answerText: String) {
        // Whitespace-only answers count as blank and never reach confirmation.
        if (answerText.isBlank()) {
            display.cannotSaveAnswer()
        } else {
            display.confirmAnswer(answerText)
        }
    }

    override fun answerConfirmed(questionText: String, answerText: String) {
        // The new pair is appended without checking for duplicates, and the list is saved before
        // branching. Progress therefore survives a failed upload.
        val qa = qas + SecurityQA(questionText, answerText)
        repository.save(SECURITY_QUESTIONS, parser.serialize(qa))
        when {
            // With two pairs already stored, confirming one more gives a size of 3, which moves on
            // to the branches below. With one pair stored, the size is 2 and the display only
            // reports partial progress.
            qa.size < 3 -> display.answerSaved(false)
            Dispatcher.instance?.appState?.user?.hasRecoveryQuestions == true -> {
                display.showWaiting()
                // The action is dispatched on IO, and the outcome is shown from a Main launch. A
                // null dispatcher or an unsuccessful action both lead to the unknown-error
                // display.
                coroutineScope.launch(Dispatchers.IO)
                {
                    val action = Dispatcher.instance?.dispatchSync(ResetSecurityQuestionsAction(qa))
                    coroutineScope.launch(Dispatchers.Main)
                    {
                        if (action?.isSuccess == true) {
                            display.answerSaved(true)
                        } else {
                            display.showUnknownError()
                        }
                    }
                }
            }
            else -> {
                display.showWaiting()
                coroutineScope.launch(Dispatchers.IO)
                {
                    try {
                        withContext(Dispatchers.IO) {
                            // Bridges the callback API into suspension: the success value resumes
                            // the coroutine, and the error is thrown into the surrounding try.
                            suspendCoroutine<Any> { continuation ->
                                repository.postCreateRecoveryQuestions(qa, {
                                    continuation.resume(it)
                                }) {
                                    continuation.resumeWithException(it)
                                }
                            }
                        }
                        //get user to update user_json in repository
                        val user: User = async {
                            suspendCoroutine<User> { continuation ->
                                repository.getUser({ continuation.resume(it) }) { continuation.resumeWithException(it) }
                            }
                        }.await()
                        // The fetched user is stored and dispatched synchronously before the
                        // keyset refresh is queued. Only then are the local pairs dropped.
                        repository.save("user_json", parser.serialize(user))
                        Dispatcher.instance?.dispatchSync(UserModelUpdatedAction(user))
                        Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())
                        repository.remove(SECURITY_QUESTIONS)
                        display.answerSaved(true)
                    } catch (e: UnknownHostException) {
                        logger.error(e.message, e)
                        display.showNoNetworkError()
                    } catch (e: Exception) {
                        logger.error(e.message, e)
                        repository.remove(SECURITY_QUESTIONS)
                        display.showUnknownError()
                    }
                }
            }
        }
    }

    override fun questionSelected(question: Question) {
        display.transitionToCreateAnswer(question.text)
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SecurityQuestionLogicImpl::class.java)

        const val SECURITY_QUESTIONS = "security_questions"
        const val SECURITY_QUESTIONS_FILE_PATH = "security_questions.txt"

        /**
         * This only forwards its arguments to the constructor.
         */
        fun create(
                display: SecurityQuestionLogic.Display,
                assetFileSystem: AssetFileSystem,
                repository: Repository,
                parser: Parser,
                appState: AppState
        ) = SecurityQuestionLogicImpl(display, assetFileSystem, repository, parser, appState)
    }
}
