/*
 * Declares a security-question flow: a screen reports question picks, answers and confirmations
 * through the logic methods, and gets results back through Display.
 */
package casa.keys.vault.logic

interface SecurityQuestionLogic {
    data class Question(val text: String, val state: State) {
        enum class State {
            Unpicked,
            Selected,
            Finished
        }
    }

    /**
     * Every hook has an empty default body, so an implementing screen overrides only the callbacks
     * it handles.
     */
    interface Display {
        fun confirmAnswer(text: String) { }

        fun done() { }

        fun showWaiting() { }

        fun showUnknownError() { }

        fun showNoNetworkError() { }

        fun onInvalidAnswers() { }

        fun answerSaved(isCompleted: Boolean) { }

        fun transitionToCreateAnswer(text: String) { }

        fun onRejected() { }

        fun cannotSaveAnswer() { }
    }

    fun questionSelected(question: Question)

    fun answerSet(answerText: String)

    fun answerConfirmed(questionText: String, answerText: String)

    suspend fun getAllQuestions(): List<Question>
}
