/*
 * Collects an answer to one security question, whose text arrives as an intent extra, and relays
 * each step to SecurityQuestionLogic, which calls back through the Display methods here. Tapping
 * continue sends the typed answer to answerSet. The logic may then ask for confirmation through
 * confirmAnswer, whose continue button calls answerConfirmed with the question and the answer, and
 * later reports through showWaiting, answerSaved or an error callback. answerSaved opens a success
 * screen for result, and that result is forwarded to this activity's caller before it finishes.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.logic.SecurityQuestionLogic
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.inject
import casa.keys.vault.util.noNetworkDialog
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.unknownErrorDialog
import org.jetbrains.anko.intentFor
import java.text.MessageFormat
import javax.inject.Inject
import casa.keys.vault.REQUEST_SECURITY_ANSWER_SAVED

class SecurityAnswerCreationActivity : HorizontalTransitionActivity(),
    SecurityQuestionLogic.Display {

    companion object {
        fun intent(context: Context, questionText: String): Intent =
            context.intentFor<SecurityAnswerCreationActivity>("security_question_text" to questionText)
    }

    /**
     * Read on first use; if the extra is absent, casting null to String throws, so callers should
     * build the intent with intent().
     */
    val questionText: String by lazy {
        intent.extras?.get("security_question_text") as String
    }

    /**
     * Being lateinit, reading this before it is assigned throws, and onCreate calls inject before
     * any view can trigger it.
     */
    @Inject
    lateinit var logic: SecurityQuestionLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_security_answer_creation)
        setupForDarkBackgroundWizard()
        findViewById<TextView>(R.id.tv_question_text).text = questionText
        onClick(casa.keymaster.R.id.btn_continue) {
            val answer = findViewById<EditText>(R.id.input_answer).text.toString()
            logic.answerSet(answer)
        }
    }

    /**
     * The answer is substituted into the confirm_answer_msg pattern so the user sees exactly what
     * will be saved.
     */
    override fun confirmAnswer(text: String) {
        val msgText = MessageFormat.format(
            getString(R.string.confirm_answer_msg),
            text
        )
        val title = getString(R.string.are_you_sure)
        alertDialog(
            title,
            msgText,
            R.string.continue_titlecase,
            {
                // questionText goes along with the answer so the logic knows which question the
                // answer belongs to; the edit option below dismisses with no action, leaving the
                // typed text to change and submit again.
                logic.answerConfirmed(questionText, text)
            },
            R.string.edit_answer,
            {},
            image = R.drawable.ic_error_thin_icon
        )
    }

    override fun cannotSaveAnswer() {
        alertDialog(
            R.string.cannot_save_answer_title,
            R.string.cannot_save_answer_msg,
            android.R.string.ok,
            {}
        )
    }

    override fun answerSaved(isCompleted: Boolean) {
        main {
            closeDialog()
            // With isCompleted false, the success screen shows security_question_saved with a
            // continue-setup button and receives true as its last argument. With true it gets the
            // all-saved title, a plain continue button and false.
            val title = if (isCompleted) R.string.security_question_all_saved else R.string.security_question_saved
            val button = if (isCompleted) R.string.continue_titlecase else R.string.continue_security_question_setup
            horizStartActivityForResult(
                GenericSuccessActivity.intent(
                    this,
                    title,
                    button,
                    R.string.continue_titlecase,
                    !isCompleted
                ),
                REQUEST_SECURITY_ANSWER_SAVED
            )
        }
    }

    override fun showWaiting() {
        // The progress dialog is kept in dialog, and the later callbacks call closeDialog before
        // showing their next UI.
        main { dialog = showProgress(this, getString(R.string.updating_ellipse)) }
    }

    override fun showNoNetworkError() {
        main { closeDialog(); noNetworkDialog() }
    }

    override fun showUnknownError() {
        main { closeDialog(); unknownErrorDialog() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The success screen's result code is passed on unchanged to whoever started this
            // activity, and this screen then closes.
            REQUEST_SECURITY_ANSWER_SAVED -> {
                setResult(resultCode)
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
