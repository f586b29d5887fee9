package casa.keys.vault.logic

import casa.keys.vault.model.SecurityQA
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Logic to handle checking the validity of a given signer's security
 * questions (user answers).
 *
 * To avoid confusion, we will use the term "options" when discussing the
 * selectable/enterable/choosable items, and "questions" when referencing
 * the things that the user specified when initially setting an answer.
 */
interface SecurityQuestionChallengeLogic {
    /**
     * Each instance is built against a caller-supplied scope.
     */
    interface Factory {
        fun get(coroutineScope: CoroutineScope): SecurityQuestionChallengeLogic
    }

    interface Display {
        fun transitionToAnswerFailure()

        fun transitionToAnswerSuccess()

        fun display(qas: List<SecurityQA>)

        fun onInvalidAnswers()

        fun onUnknownError()

        fun onNetworkError()
    }

    /**
     * Returns a Deferred so the caller can await the question list.
     */
    fun refresh(): Deferred<List<SecurityQA>>

    /**
     * Returns nothing, so the outcome has to reach the caller some other way.
     */
    fun submit(sigId: String, qas: List<SecurityQA>)
}
