/*
 * Lets the user enter a sub-account label, either creating a sub-account under a wallet group or
 * renaming an existing WalletAccountCollection, depending on which intent extra started the
 * screen. A text listener caps input at MAX_CHARS and enables or disables the primary button. A
 * tap dispatches a create or update action, shows a progress dialog and follows the action through
 * a java.util.Observer. On success GenericSuccessActivity is opened for a result, and a RESULT_OK
 * from it finishes this screen with OK; failures show a duplicate-label alert or go to the common
 * error handler.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.CreateSubAccountAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountCollectionAction
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.view.AppButton
import kotlinx.coroutines.delay
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import java.util.Observer
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SubAccountNameEntryActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(SubAccountNameEntryActivity::class) {
        const val MAX_CHARS = 25
        /**
         * Matched as a substring of the API error response to tell a label clash apart from other
         * failures.
         */
        const val DUPLICATE_SUBACCOUNT_ERROR =
            "Another WalletAccountCollection is using this label"

        /**
         * Supplying only wallet_group_id selects create mode, because the create branch of the
         * click handler needs a non-null walletGroupId.
         */
        fun intentCreate(context: Context, walletGroupId: String) =
            context.intentFor<SubAccountNameEntryActivity>("wallet_group_id" to walletGroupId)

        /**
         * Supplying only wallet_account_collection_id selects edit mode, because the update branch
         * needs a collection resolved from this id.
         */
        fun intentEdit(context: Context, walletAccountCollectionId: String) =
            context.intentFor<SubAccountNameEntryActivity>(
                "wallet_account_collection_id" to walletAccountCollectionId,
            )
    }

    val editText by lazy { find<EditText>(R.id.input) }
    val tvLimitReached by lazy { find<AppButton>(R.id.btn_max_limit_reached) }
    /**
     * Null when the extra is absent, which turns off the create branch.
     */
    val walletGroupId by lazy { intent.extras?.get("wallet_group_id") as String? }
    val walletAccountCollectionId by lazy {
        intent.extras?.get("wallet_account_collection_id") as String?
    }
    val btnPrimary by lazy { find<Button>(casa.keymaster.R.id.btn_primary) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_subaccount_name_entry)
        inject()
        setupActionBarArrowOnly(this, R.color.white)
        setStatusBarColor(R.color.dark_grey_bg)
        editText.requestFocus()
        editText.addTextChangedListener(object : OnTextChanged() {
            override fun afterTextChanged(s: Editable?) {
                val str = s?.toString()
                // The limit counts as reached at exactly MAX_CHARS. A 25-character label shows the
                // limit notice and keeps the primary button enabled.
                val reachedMaxLimit = (str?.length ?: 0) >= MAX_CHARS
                // A null or whitespace-only string counts as empty, so "   " keeps the button
                // disabled.
                val emptyString = str?.isBlank() != false
                tvLimitReached.visibility = if (reachedMaxLimit) View.VISIBLE else View.GONE
                btnPrimary.isEnabled = !emptyString && (str?.length ?: 0) <= MAX_CHARS
                // Trims overlong input such as a 30-character paste down to its first 25
                // characters. The setText call fires this listener again with 25 characters, which
                // shows the limit notice and re-enables the button.
                if (str != null && str.length > MAX_CHARS) {
                    val subStr = str.substring(0 until MAX_CHARS)
                    editText.setText(subStr)
                    // Puts the cursor at the end of the trimmed text.
                    editText.setSelection(subStr.length)
                }
            }
        })

        val existingCollection: WalletAccountCollection? = walletAccountCollectionId?.let {
            // Stays null if the dispatcher has no instance or the id resolves to nothing, and then
            // the update branch never runs.
            Dispatcher.instance?.appState?.walletAccountCollectionFromId(it)
        }

        btnPrimary.setOnClickListener {
            // safeLet only runs the block when both values are non-null, so this branch runs only
            // when a wallet group id was passed.
            safeLet(editText.editableText?.toString(), walletGroupId) { label, groupId ->
                val action = CreateSubAccountAction(groupId, label)
                val dialog = showProgress(this, getString(R.string.updating_ellipse))
                val minimumAnimationTime = 0L
                // Declared before it is assigned so the lambda can refer to itself and remove
                // itself from the action once it is done.
                lateinit var observer: Observer
                // Dismisses the progress dialog once the action is done
                observer = Observer { _, _ ->
                    if (action.state is Action.State.Finished.Success) {
                        startActivityForResult(
                            GenericSuccessActivity.intent(
                                this,
                                R.string.new_subaccount_created_sentencecase,
                                R.string.new_subaccount_created_msg,
                                R.string.view_subaccount_titlecase,
                            ),
                            REQUEST_CODE_DEFAULT,
                        )
                    } else {
                        val exception =
                            (action.state as? Action.State.Finished.Failure)?.e
                        // Only a VaultApiError whose response contains DUPLICATE_SUBACCOUNT_ERROR
                        // gets the duplicate-label alert. Any other exception, or a null one, goes
                        // to commonErrorHandler.
                        when {
                            exception is VaultApiError &&
                                exception.apiErrorResponse.contains(
                                    DUPLICATE_SUBACCOUNT_ERROR,
                                ) -> alertDialog(
                                R.string.something_went_wrong,
                                R.string.duplicate_subaccount_message,
                                android.R.string.ok,
                                { },
                            )
                            else -> commonErrorHandler(exception as? Exception) { }
                        }
                    }
                    when {
                        // Cleanup waits until the action is done, so earlier notifications leave
                        // the dialog showing. It runs inside main's block because delay is a
                        // suspending call.
                        action.isDone -> main {
                            when {
                                // The delay only applies when minimumAnimationTime is positive.
                                minimumAnimationTime > 0L -> delay(minimumAnimationTime)
                            }
                            action.deleteObserver(observer)
                            dialog.dismiss()
                        }
                    }
                }
                // The observer is attached before dispatch so that no state change made by the
                // dispatch is missed.
                action.addObserver(observer)
                dispatcher.dispatchHighPriority(action)
            }
            // Runs only in edit mode, when an existing collection was resolved. It sends the new
            // label for that collection's id.
            safeLet(editText.editableText?.toString(), existingCollection) { label, coll ->
                val action = UpdateWalletAccountCollectionAction(coll.id, label)
                val dialog = showProgress(this, getString(R.string.updating_ellipse))
                val minimumAnimationTime = 0L
                lateinit var observer: Observer
                // Dismisses the progress dialog once the action is done
                observer = Observer { _, _ ->
                    if (action.state is Action.State.Finished.Success) {
                        // Unlike the create flow, this success screen is given null for its
                        // message.
                        startActivityForResult(
                            GenericSuccessActivity.intent(
                                this,
                                R.string.subaccount_updated_setencecase,
                                null,
                                R.string.continue_titlecase,
                            ),
                            REQUEST_CODE_DEFAULT,
                        )
                    } else {
                        val exception =
                            (action.state as? Action.State.Finished.Failure)?.e
                        when {
                            exception is VaultApiError &&
                                exception.apiErrorResponse.contains(
                                    DUPLICATE_SUBACCOUNT_ERROR,
                                ) -> alertDialog(
                                R.string.something_went_wrong,
                                R.string.duplicate_subaccount_message,
                                android.R.string.ok,
                                { },
                            )
                            else -> commonErrorHandler(exception as? Exception) { }
                        }
                    }
                    when {
                        action.isDone -> main {
                            when {
                                minimumAnimationTime > 0L -> delay(minimumAnimationTime)
                            }
                            action.deleteObserver(observer)
                            dialog.dismiss()
                        }
                    }
                }
                action.addObserver(observer)
                dispatcher.dispatchHighPriority(action)
            }
        }

        // Disabled before the label is prefilled. The setText below fires the text listener, which
        // re-enables the button when the existing label is non-blank. Reversing these steps would
        // leave edit mode starting disabled.
        btnPrimary.isEnabled = false

        if (existingCollection != null) {
            editText.setText(existingCollection.label)
            // A null label puts the cursor at position 0.
            editText.setSelection(existingCollection.label?.length ?: 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The success screen was started with REQUEST_CODE_DEFAULT, so a RESULT_OK from it ends
        // this screen with OK. Any other result is passed to the superclass.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Nothing is redrawn from app state here. The screen changes only through the text listener
     * and the action observers.
     */
    override fun render() {}
}
