/*
 * Collects the user's mobile phone number and stores it on detailsModel. The primary button is
 * enabled only once the typed input is long enough. On submit, the number is normalised for the
 * "US" region and the address entry screen opens next. render refills the input from any stored
 * number and shows the server-side error for the cellphone field.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.Button
import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.sendWyrePhoneTransformer
import casa.keys.vault.toolbox.BioFormInputValidator
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.setupStaticEntryNumIntegration
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setErrorIfNeeded
import casa.keys.vault.view.StaticInputView
import org.jetbrains.anko.intentFor

class BuyBitcoinACHPhoneEntryActivity : BuyBitcoinACHPersonalFieldEntryBaseActivity() {

    private val btnPrimary by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }
    private val inputSequenceView by lazy { findViewById<StaticInputView>(R.id.inputs) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_phone_entry)
        inject()

        setStatusBarColor(R.color.gradient_purple_light)
        setupActionBarArrowOnly(this, R.color.white)

        onClick(casa.keymaster.R.id.btn_primary) {
            // The joined input is converted with region "US" and saved on detailsModel before
            // navigating, so later screens and render read the converted value rather than the raw
            // keystrokes.
            detailsModel.mobilePhone = sendWyrePhoneTransformer(inputSequenceView.inputStrJoined(), "US")
            goToNextActivity()
        }

        setupStaticEntryNumIntegration(inputSequenceView) {
            // Every match of PHONE_LENGTH_REGEX is stripped first, and only the length of what
            // remains is compared against the threshold below.
            val digitsOnly = inputSequenceView
                .inputStrJoined()
                .replace(BioFormInputValidator.PHONE_LENGTH_REGEX, "")
                .length
            // the button is only enabled once at least 10 digits were entered
            btnPrimary.isEnabled = digitsOnly >= 10
        }
    }

    private fun goToNextActivity() {
        horizStartActivity(intentFor<BuyBitcoinACHAddressEntryActivity>())
    }

    override fun render() {
        val mobilePhone = detailsModel.mobilePhone
        if (mobilePhone != null) {
            // Stored numbers are expected to carry a leading "+1"; removing it puts only the local
            // part back into the input. A number without that prefix is shown unchanged.
            inputSequenceView.setNum(mobilePhone.removePrefix("+1"))
        }
        // Shows any error the app state holds for IndividualCellphoneNumber, after the field has
        // been filled.
        setErrorIfNeeded(dispatcher.appState, ACHField.IndividualCellphoneNumber)
    }
}
