/*
 * Lists the security questions from SecurityQuestionLogic as selectable rows and passes the chosen
 * one back to that logic. Each time the screen resumes, the list is rebuilt and every row carries
 * its Question as the view tag. The select button forwards each selected row to
 * logic.questionSelected. As the logic's Display, the activity opens answer creation when
 * transitionToCreateAnswer is called, and a RESULT_OK from that screen records two analytics
 * events and finishes this one with OK.
 */
package casa.keys.vault.activity

import casa.keys.vault.REQUEST_CREATE_SECURITY_ANSWERS
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.forEach
import casa.keys.vault.R
import casa.keys.vault.logic.SecurityQuestionLogic
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.forEachChild
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_security_question_creation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SecurityQuestionCreationActivity : HorizontalTransitionActivity(), SecurityQuestionLogic.Display {
    @Inject
    lateinit var logic: SecurityQuestionLogic

    override fun transitionToCreateAnswer(text: String) {
        horizStartActivityForResult(SecurityAnswerCreationActivity.intent(this, text), REQUEST_CREATE_SECURITY_ANSWERS)
    }

    /**
     * Keeps at most one row selected. All rows are cleared first, then the clicked row is selected
     * only if its question was Unpicked when the list was built, so clicking a Selected or
     * Finished row leaves nothing selected.
     */
    internal val questionOnClick = View.OnClickListener { v ->
        vg_security_question_container.forEachChild { it.isSelected = false }

        val prev = v.tag as SecurityQuestionLogic.Question
        if (prev.state == SecurityQuestionLogic.Question.State.Unpicked) {
            v.isSelected = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_security_question_creation)
        setupForDarkBackgroundWizard()

        onClick(R.id.btn_select_questions) {
            // Rows built from a Selected question start out selected, so pressing the button
            // without clicking any row still forwards them.
            vg_security_question_container.forEach { if (it.isSelected) logic.questionSelected(it.tag as SecurityQuestionLogic.Question) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CREATE_SECURITY_ANSWERS && resultCode == android.app.Activity.RESULT_OK) {
            (application as casa.keys.vault.Application)
                    .trackMixPanelEvent("Recovery Key Set up")
            (application as casa.keys.vault.Application)
                    .trackBranchEvent("device.recoveryKeySetUp")

            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onResume() {
        super.onResume()

        // The questions are fetched on the IO dispatcher. The inner launch leaves out
        // Dispatchers.IO, so the views are rebuilt in the scope's own context.
        this.coroutineScope.launch(Dispatchers.IO) {
            val questions = logic.getAllQuestions()
            coroutineScope.launch {

                // The rows are cleared first because onResume runs again whenever this screen
                // returns to the front, such as after answer creation ends without OK, and would
                // otherwise add a second copy of every row.
                vg_security_question_container
                        .removeAllViews()
                questions.forEach { question ->

                    vg_security_question_container.inflateChild(R.layout.item_security_question)
                            .apply {
                                this.findViewById<TextView>(R.id.text).text = question.text
                                when (question.state) {
                                    SecurityQuestionLogic.Question.State.Selected -> isSelected = true
                                    SecurityQuestionLogic.Question.State.Finished -> isActivated = true
                                    else -> {}
                                }
                                tag = question
                                setOnClickListener(questionOnClick)
                            }
                }
            }
        }
    }
}
