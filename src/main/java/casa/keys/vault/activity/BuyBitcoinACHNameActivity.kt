/*
 * The first personal-details step of buying, which collects the legal name. The name goes into the
 * shared companion detailsModel, and later screens read that same model. Before moving on to email
 * entry, it makes sure a SendWyre account exists, creating one through SendWyreAccountAction only
 * when app state has none. The primary button stays disabled until the text looks like at least
 * two words. render restores a saved name and shows any error reported for the legal-name field.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Editable
import android.widget.Button
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SendWyreAccountAction
import casa.keys.vault.redux.impl.action.UserShownUSOnlyBuyPopupAction
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showUsOnlyBuyBottomSheet
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.buyBitcoinComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setErrorIfNeeded
import casa.keys.vault.whitespaceAndTrimName
import org.jetbrains.anko.intentFor

class BuyBitcoinACHNameActivity : BuyBitcoinACHPersonalFieldEntryBaseActivity() {

    val editText: EditText by lazy { findViewById<EditText>(R.id.input) }
    val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_name)
        inject()
        setStatusBarColor(R.color.gradient_purple_light)
        setupActionBarArrowOnly(this, R.color.white)

        editText.requestFocus()

        onClick(casa.keymaster.R.id.btn_primary) {
            // A name that normalizes to null blocks navigation entirely.
            detailsModel.name = whitespaceAndTrimName(editText.editableText.toString())
            detailsModel.name?.let {
                // A missing app state also counts as "no account", so the action runs in that case
                // too.
                if (dispatcher.appState?.sendWyreAccount == null) {
                    fullScreenActionProgress(action = SendWyreAccountAction()) { action ->
                        if (action.state is Action.State.Finished.Success) {
                            goToNextActivity()
                        } else {
                            commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                        }
                    }
                    // Returning here keeps the fall-through below from navigating before the
                    // account action finishes.
                    return@onClick
                }
            }

            // Reached only when an account already exists.
            if (detailsModel.name != null) {
                goToNextActivity()
            }
        }

        btnPrimary.isEnabled = false
        // "John Smith" enables the button. "John" and "John " disable it, because matches() needs
        // the whole string and at least one character after the space.
        editText.addTextChangedListener(object : OnTextChanged() {
            override fun afterTextChanged(s: Editable?) {
                // Require at least a first word followed by more text
                btnPrimary.isEnabled = s?.toString()?.matches("\\w+\\s.+".toRegex()) ?: false
            }
        })

        // The popup is recorded only when a user id is known, but the sheet is shown either way.
        if (Dispatcher.buyBitcoinComposite?.needsUSOnlyInfoPopup() == true) {
            Dispatcher.instance?.appState?.user?.id?.let { id ->
                Dispatcher.instance?.dispatch(UserShownUSOnlyBuyPopupAction(id))
            }
            showUsOnlyBuyBottomSheet(this)
        }
    }

    private fun goToNextActivity() =
        horizStartActivity(intent = intentFor<BuyBitcoinACHEmailEntryActivity>())

    override fun render() {
        detailsModel.name?.let { name ->
            editText.setText(name)
            // Puts the cursor after the restored name so typing continues at the end.
            editText.setSelection(editText.text.length)
        }

        setErrorIfNeeded(dispatcher.appState, ACHField.IndividualLegalName)
    }
}
