/*
 * Shows, adds or edits the memo of one transaction and is opened through the companion's intent
 * builder, which passes the transaction id, the current memo and an edit flag. onCreate reads
 * these extras, picks the toolbar title and prefills the field. When editing is allowed it
 * enforces a 500-character cap; otherwise the input is locked. The primary button dispatches an
 * update action behind a full-screen progress and returns the updated transaction as serialized
 * JSON.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateTransactionMemoAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject

import com.jaeger.library.StatusBarUtil

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.setTextResource

class TransactionMemoEditActivity : ReduxHorizontalTransitionActivity() {

  companion object : LoggerCompanion(TransactionMemoEditActivity::class) {
    /**
     * These extra keys must match the lazy readers below.
     */
    fun intent(context: Context, txId: String, memo: String?, canEdit: Boolean = true): Intent =
        context.intentFor<TransactionMemoEditActivity>("tx_id" to txId, "memo" to memo, "can_edit" to canEdit)
  }

  val txId: String by lazy { intent.extras?.get("tx_id") as String }
  val memo: String? by lazy { intent.extras?.get("memo") as String? }
  /**
   * The non-null casts fail if an extra is absent, so callers should build the intent with
   * intent().
   */
  val canEdit: Boolean by lazy { intent.extras?.get("can_edit") as Boolean }

  val editText: EditText by lazy { findViewById<EditText>(R.id.input_memo) }
  val tvLimitReached: TextView by lazy { findViewById<TextView>(R.id.tv_limit_reached) }
  val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }

  val tvToolbarTitle: TextView by lazy { findViewById<TextView>(R.id.tv_toolbar_title)!! }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_transaction_memo_edit)
    inject()
    setupActionBarArrowOnly(this, R.color.white)

    StatusBarUtil.setTransparent(this)

    tvToolbarTitle.setTextResource(
        when {
          // Read-only wins over a missing memo, so a read-only screen with no memo still gets the
          // plain title.
          !canEdit -> R.string.memo_titlecase
          memo == null -> R.string.add_memo_titlecase
          else -> R.string.edit_memo_titlecase
        }
    )

    memo?.let { memo ->
      editText.setText(memo)
      editText.setSelection(memo.length)
    }
    editText.requestFocus()

    btnPrimary.setOnClickListener {
      val memo = editText.editableText.toString()

      // The screen cancels only when the new text is blank and no earlier memo existed. Clearing
      // an existing memo still sends an update with the blank text.
      if (memo.isBlank() && this.memo.isNullOrBlank()) {
        finishWithCanceled()
        return@setOnClickListener
      }

      fullScreenActionProgress(UpdateTransactionMemoAction(txId, memo)) {
        if (it.state is Action.State.Finished.Success) {
          val tx = (it as? UpdateTransactionMemoAction)?.updatedTx
          // If the action carries no updated transaction, the result extra is null.
          val serializedTx = tx?.let { JsonParser.serialize(it) }
          finishWithOK("transaction" to serializedTx)

        } else commonErrorHandler((it.state as? Action.State.Finished.Failure)?.e as? Exception)
      }
    }

    if (canEdit) {
      editText.addTextChangedListener(object : OnTextChanged() {
        override fun afterTextChanged(s: Editable?) {
          val value = s?.toString()
          // The warning shows at exactly 500 characters too, not only when text is trimmed.
          tvLimitReached.visibility = if (value != null && value.length >= 500) View.VISIBLE else View.GONE
          // Trim input that exceeds the 500 character limit
          value?.takeIf { it.length > 500 }?.let {
            // setText runs this listener again. With 501 characters the text becomes 500, and the
            // second pass keeps the warning visible without trimming again.
            editText.setText(it.substring(0..499))
            editText.setSelection(500)
          }
        }
      })
    } else {
      // In read-only mode the memo can be viewed but not changed or submitted.
      editText.isEnabled = false
      btnPrimary.visibility = View.GONE
    }
  }

  override fun render() = Unit
}
