/*
 * Lists security questions, collects the typed answers, and either verifies them for a signing
 * request or runs a recovery health check. With a sig_id extra, the answers go to
 * SecurityQuestionChallengeLogic, which calls back through the Display methods to fill the list,
 * show errors or open the success or rejection screen. Without it, a
 * RecoveryQuestionsHealthCheckAction is dispatched and its finished state picks the dialog.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.logic.SecurityQuestionChallengeLogic
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.User
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.RecoveryQuestionsHealthCheckAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.noNetworkDialog
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.unknownErrorDialog
import org.jetbrains.anko.forEachChild
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource
import javax.inject.Inject
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SecurityChallengeActivity : ReduxHorizontalTransitionActivity(), SecurityQuestionChallengeLogic.Display {

  companion object {
    fun intent(
      context: Context,
      sigId: kotlin.String? = null
    ) = AnkoInternals.createIntent(
      context,
      SecurityChallengeActivity::class.java,
      arrayOf("sig_id" to sigId)
    )
  }

  @Inject
  lateinit var factory: SecurityQuestionChallengeLogic.Factory

  val sigId: kotlin.String? by lazy {
    intent.extras?.get("sig_id") as kotlin.String?
  }

  /**
   * Built on first use with the activity's coroutineScope. It needs factory injected first, which
   * onCreate does before any click or onResume can reach it.
   */
  val logic: SecurityQuestionChallengeLogic by lazy { factory.get(coroutineScope) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    inject()
    setContentView(R.layout.activity_security_challenge)
    setupForDarkBackgroundWizard()
    onClick(R.id.btn_submit) {
      val answers = mutableListOf<SecurityQA>()
      // Each row was tagged with its SecurityQA in display. The typed text is written into that
      // same object, so answers keep display order.
      findViewById<LinearLayout>(R.id.vg_security_question_container).forEachChild { child ->
        val qa = child.tag as SecurityQA
        qa.answer = child.findViewById<TextView>(R.id.input_answer).text.toString()
        answers.add(qa)
      }

      if (sigId != null) {
        logic.submit(sigId!!, answers)
      } else {
        actionProgress(
          RecoveryQuestionsHealthCheckAction(answers)
        ) { _, action ->

          val hasSucceeded = action.state is Action.State.Finished.Success

          // A successful action whose health check is missing or not SUCCESS shows the failure
          // dialog. Either dialog finishes the activity on OK.
          if (hasSucceeded && action is RecoveryQuestionsHealthCheckAction) {
            if (action.recoveryHealthCheck?.statusEnum == RecoveryHealthCheck.Status.SUCCESS) {
              alertDialog(
                R.string.recovery_health_check_success_title,
                R.string.recovery_health_check_success_msg,
                android.R.string.ok,
                { finish() }
              )
            } else {
              alertDialog(
                R.string.recovery_health_check_failure_title,
                R.string.recovery_health_check_failure_msg,
                android.R.string.ok,
                { finish() }
              )
            }
          }
          else if (action.state is Action.State.Finished.Failure) {
            // Only failures holding an Exception pass it on. Any other throwable reaches the
            // handler as null.
            commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) { }
          }

          action.isDone
        }

      }
    }
  }

  /**
   * Clears the container before inflating, so repeated calls do not stack duplicate rows.
   */
  override fun display(qas: List<SecurityQA>) {
    findViewById<LinearLayout>(R.id.vg_security_question_container).removeAllViews()
    qas.forEachIndexed { index, qa ->
      findViewById<LinearLayout>(R.id.vg_security_question_container)
        .inflateChild(R.layout.item_security_challenge)
        .apply {
          tag = qa
          findViewById<TextView>(R.id.label).textResource = indexToLabelRes(index)
          findViewById<TextView>(R.id.text).text = qa.question
        }
    }
  }

  override fun onNetworkError() {
    noNetworkDialog()
  }

  override fun onUnknownError() {
    unknownErrorDialog()
  }

  /**
   * The result is set before launching, so it stands when onActivityResult later finishes this
   * activity.
   */
  override fun transitionToAnswerSuccess() {
    setResult(Activity.RESULT_OK)
    horizStartActivityForResult(SecurityChallengeSuccessActivity.intent(this, User.Tier.Gold),
      REQUEST_CODE_DEFAULT
    )
  }

  override fun transitionToAnswerFailure() {
    setResult(Activity.RESULT_CANCELED)
    horizStartActivityForResult(AnkoInternals.createIntent(this, SecurityChallengeRejectedActivity::class.java, arrayOf()),
      REQUEST_CODE_DEFAULT
    )
  }

  override fun onResume() {
    super.onResume()
    // Reloads on every resume, not only the first.
    logic.refresh()
  }

  override fun onInvalidAnswers() {
    alertDialog(
      R.string.invalid_answers_title,
      R.string.invalid_answers_msg,
      android.R.string.ok,
      { }
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // The success or rejected screen closes this one when it returns, whatever its result code.
      REQUEST_CODE_DEFAULT -> finish()
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun render() = Unit
}

/**
 * Indexes 0 and 1 get their own labels; any other index, such as 5, falls back to the
 * third-question label.
 */
fun indexToLabelRes(index: Int): Int {
  return when (index) {
    0 -> R.string.first_question_caps
    1 -> R.string.second_question_caps
    else -> R.string.third_questions_caps
  }
}
