/*
 * Shows a confirmation after a security answer is saved, choosing the message, button label and
 * subtitle from one boolean extra. The flag also sets the result: RESULT_OK only when all answers
 * are done, otherwise RESULT_CANCELED. The continue button just finishes back to the caller.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.view.AppButton
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource

class SecurityAnswerSavedActivity : BaseActivity() {

  companion object {
    fun intent(context: Context, isFinished: Boolean) =
      AnkoInternals.createIntent(
        context,
        SecurityAnswerSavedActivity::class.java,
        arrayOf("security_questions_completed" to isFinished)
      )
  }

  val isCompleted: Boolean by lazy {
    // Requires the activity to be started through intent(), since a missing extra gives null,
    // which cannot be cast to Boolean.
    intent.extras?.get("security_questions_completed") as Boolean
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_security_answer_saved)
    setResult(if (isCompleted) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    findViewById<TextView>(R.id.tv_msg).textResource =
      if (!isCompleted) R.string.security_question_saved else R.string.security_question_all_saved
    findViewById<AppButton>(R.id.btn_continue).textResource =
      if (!isCompleted) R.string.continue_security_question_setup else R.string.continue_titlecase
    findViewById<TextView>(R.id.tv_subtitle).visibility =
      if (!isCompleted) View.GONE else View.VISIBLE
    findViewById<AppButton>(R.id.btn_continue).setOnClickListener {
      finish()
    }
  }
}
