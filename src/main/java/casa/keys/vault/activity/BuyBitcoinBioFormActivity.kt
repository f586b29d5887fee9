/*
 * Collects a buyer's name, address and phone in a form, checks it, and then either returns it to
 * the screen that opened it or uses it to request a purchase quote. The two companion builders
 * choose the mode: edit mode carries serialized bio info, and create mode carries a fiat amount
 * and a wallet group id. onCreate wires the country and state picker dialogs and fills the fields
 * in edit mode, while render installs the submit handler. That handler builds a SendWyreBioInfo,
 * validates it through checkValidity and may store it with BioInfoUpdatedAction before done picks
 * the outcome. When the confirmation screen returns, this form closes too.
 */
package casa.keys.vault.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BioInfoUpdatedAction
import casa.keys.vault.redux.impl.action.SendWyreOrderRequestAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.toolbox.BioFormInputValidator
import casa.keys.vault.toolbox.BioFormInputValidator.Input
import casa.keys.vault.toolbox.BioFormInputValidator.Input.ADDRESS1
import casa.keys.vault.toolbox.BioFormInputValidator.Input.ADDRESS2
import casa.keys.vault.toolbox.BioFormInputValidator.Input.ADDRESS_CITY
import casa.keys.vault.toolbox.BioFormInputValidator.Input.ADDRESS_STATE
import casa.keys.vault.toolbox.BioFormInputValidator.Input.COUNTRY
import casa.keys.vault.toolbox.BioFormInputValidator.Input.EMAIL
import casa.keys.vault.toolbox.BioFormInputValidator.Input.FIRST_NAME
import casa.keys.vault.toolbox.BioFormInputValidator.Input.LAST_NAME
import casa.keys.vault.toolbox.BioFormInputValidator.Input.PHONE
import casa.keys.vault.toolbox.BioFormInputValidator.Input.POSTAL_CODE
import casa.keys.vault.toolbox.BioFormInputValidator.Issue
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.EMPTY
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.INVALID
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.MALFORMED
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.MISSING_COUNTRY_CODE
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.NOT_SUPPORTED
import casa.keys.vault.toolbox.BioFormInputValidator.Issue.TOO_SHORT
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.SimpleRVAdapter
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.getCountryDisplayRes
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.getStateDisplayRes
import casa.keys.vault.util.inject
import casa.keys.vault.view.AppButton

import java.util.Observer

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import casa.keys.vault.REQUEST_CODE_DEFAULT

class BuyBitcoinBioFormActivity : ReduxHorizontalTransitionActivity(), Observer {

    /**
     * Builds the two launch intents; the extra keys here must match the ones the lazy properties
     * below read back.
     */
    companion object : LoggerCompanion(BuyBitcoinBioFormActivity::class) {

        /**
         * Edit mode: the serialized info makes bioInfo non-null, so done finishes with a result
         * instead of requesting a quote.
         */
        fun intentForEdit(context: Context, bioInfo: SendWyreBioInfo): Intent {
            return context.intentFor<BuyBitcoinBioFormActivity>("bio_info" to JsonParser.serialize(bioInfo))
        }
        /**
         * Create mode: the amount is stored under "entered_fiat_amount", and both extras must be
         * present for done to request a quote.
         */
        fun intentForCreate(context: Context, enteredUsdAmount: Double, selectedWalletGroupId: String): Intent {
            return context.intentFor<BuyBitcoinBioFormActivity>(
                    "entered_fiat_amount" to enteredUsdAmount,
                    "wallet_group_id" to selectedWalletGroupId)
        }
    }

    /**
     * Parsed once, on first access; it is null when the extra is absent, and that null is what
     * marks create mode for done.
     */
    private val bioInfo: SendWyreBioInfo? by lazy {
        intent.getStringExtra("bio_info")?.let { parser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo? }
    }
    /**
     * Null when launched without this extra, which makes done log an error instead of requesting a
     * quote.
     */
    private val walletGroupId: String? by lazy {
        intent.extras?.get("wallet_group_id") as String?
    }
    /**
     * Read with a cast to Double?, so an absent extra gives null.
     */
    private val enteredUsdAmount: Double? by lazy {
        intent.extras?.get("entered_fiat_amount") as Double?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_bio_form)
        setupActionBarArrowOnlyNoTitle()

        inject()
        setStatusBarColor(R.color.almost_black)

        // render later reads state.user!!.email, so without a user the form is cancelled before
        // any view is wired.
        if (dispatcher.appState?.user == null) {
            logger.error("user was null, finishing")
            finishWithCanceled()
            return
        }

        // The country picker opens only when the field gains focus; losing focus is ignored.
        findViewById<EditText>(R.id.input_country).onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (!focused) return@OnFocusChangeListener
            // Declared before the assignment so that the item click and the close button can both
            // dismiss the dialog; those lambdas run only after a tap, by which time show() has
            // returned and set it.
            var dialog: DialogInterface? = null
            dialog = alert {
                val dialogView = View.inflate(this@BuyBitcoinBioFormActivity, R.layout.dialog_country_selection, null)
                val countryList: RecyclerView = dialogView.findViewById(casa.keymaster.R.id.recycler_view)
                countryList.layoutManager = LinearLayoutManager(this@BuyBitcoinBioFormActivity)
                countryList.adapter = SimpleRVAdapter(
                        BioFormInputValidator.SUPPORTED_COUNTRY_CODES.map {
                            getCountryDisplayRes(it)?.let { getString(it) } to it
                        }.filter { it.first != null } as List<Pair<String, Any>>,
                        R.layout.partial_simple_textview) { item ->
                    findViewById<EditText>(R.id.input_country).setText(item as String)
                    dialog?.dismiss()
                    // Selecting "US" sets the ten-digit hint, and any other value sets the hint
                    // asking for a country code.
                    findViewById<EditText>(R.id.input_phone).hint = when (item) {
                        "US" -> getString(R.string.phone_10_digits)
                        else -> getString(R.string.phone_include_country_code)
                    }
                }
                // The dialog's own primary button only closes the picker and leaves the field
                // unchanged.
                dialogView.findViewById<View>(casa.keymaster.R.id.btn_primary).setOnClickListener { dialog?.dismiss() }
                customView = dialogView
            }.show()
        }


        findViewById<EditText>(R.id.input_state).onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (!focused) return@OnFocusChangeListener
            // The state picker is offered only when the country field holds exactly "US"; for any
            // other country the state stays free text.
            if (findViewById<EditText>(R.id.input_country).text.toString() != "US") return@OnFocusChangeListener
            var dialog: DialogInterface? = null
            dialog = alert {
                val dialogView = View.inflate(this@BuyBitcoinBioFormActivity, R.layout.dialog_country_selection, null)
                val titleView = dialogView.findViewById<TextView>(R.id.title)
                // Reuses the country selection layout and only swaps its title.
                titleView.textResource = R.string.supported_us_states
                val stateList: RecyclerView = dialogView.findViewById(casa.keymaster.R.id.recycler_view)
                stateList.layoutManager = LinearLayoutManager(this@BuyBitcoinBioFormActivity)
                stateList.adapter = SimpleRVAdapter(
                        BioFormInputValidator.SUPPORTED_US_STATE_CODES.map {
                            // Codes without a display resource are filtered out, as in the country
                            // list.
                            getStateDisplayRes(it)?.let { getString(it) } to it
                        }.filter { it.first != null } as List<Pair<String, Any>>,
                        R.layout.partial_simple_textview) { item ->
                    findViewById<EditText>(R.id.input_state).setText(item as String)
                    dialog?.dismiss()
                }
                dialogView.findViewById<View>(casa.keymaster.R.id.btn_primary).setOnClickListener { dialog?.dismiss() }
                customView = dialogView
            }.show()
        }

        // Edit mode prefills every field except email, which is never a field.
        bioInfo?.let {
            findViewById<EditText>(R.id.input_first_name).setText(it.firstName)
            findViewById<EditText>(R.id.input_last_name).setText(it.lastName)
            findViewById<EditText>(R.id.input_street1).setText(it.addressStreet1)
            findViewById<EditText>(R.id.input_street2).setText(it.addressStreet2)
            findViewById<EditText>(R.id.input_city).setText(it.addressCity)
            findViewById<EditText>(R.id.input_state).setText(it.addressState)
            findViewById<EditText>(R.id.input_postal).setText(it.addressPostalCode)
            findViewById<EditText>(R.id.input_country).setText(it.addressCountry)
            findViewById<EditText>(R.id.input_phone).setText(it.phone)
            // Remember-me starts checked here, so resubmitting stores the edited info again unless
            // the user unchecks it.
            findViewById<CheckBox>(R.id.cb_remember_me).isChecked = true
        }
    }

    /**
     * The submit listener is reinstalled on every render while app state exists, and it reads the
     * field text only at click time.
     */
    override fun render() {
        dispatcher.appState?.let { state ->
            findViewById<AppButton>(R.id.btn_primary).setOnClickListener {

                val info = SendWyreBioInfo(
                        firstName = findViewById<EditText>(R.id.input_first_name).text.toString(),
                        lastName = findViewById<EditText>(R.id.input_last_name).text.toString(),
                        email = state.user!!.email,
                        addressStreet1 = findViewById<EditText>(R.id.input_street1).text.toString(),
                        addressStreet2 = findViewById<EditText>(R.id.input_street2).text.toString(),
                        addressCity = findViewById<EditText>(R.id.input_city).text.toString(),
                        addressState = findViewById<EditText>(R.id.input_state).text.toString(),
                        addressPostalCode = findViewById<EditText>(R.id.input_postal).text.toString(),
                        addressCountry = findViewById<EditText>(R.id.input_country).text.toString(),
                        phone = findViewById<EditText>(R.id.input_phone).text.toString())

                // A failed check leaves the errors shown on the fields and does nothing else.
                if (checkValidity(info)) {
                    if (findViewById<CheckBox>(R.id.cb_remember_me).isChecked) {
                        // With remember-me checked, done runs only from the callback after the
                        // update action is observed; otherwise it runs at once.
                        dispatchAndObserve(BioInfoUpdatedAction(info)) { done(info) }
                    } else {
                        done(info)
                    }
                }
            }
        }
    }

    /**
     * Edit mode takes precedence: if bioInfo is present, the amount and wallet extras are not
     * looked at.
     */
    fun done(info: SendWyreBioInfo) {
        when {
            bioInfo != null -> {
                finishWithOK("bio_info" to JsonParser.serialize(info))
            }
            enteredUsdAmount != null && walletGroupId != null -> {
                doDebitCardOrderQuote(enteredUsdAmount!!, walletGroupId!!, info)
            }
            else -> logger.error("could not handle: $enteredUsdAmount, $walletGroupId, $bioInfo")
        }
    }

    private fun doDebitCardOrderQuote(
            enteredFiatAmount: Double,
            selectedWalletGroupId: String,
            info: SendWyreBioInfo) {

        // Falls back to USD when there is no currency composite or it reports no current currency.
        val currency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
        actionProgress(
                SendWyreOrderRequestAction(
                        enteredFiatAmount = enteredFiatAmount,
                        fiatCurrency = currency,
                        bioInfo = info,
                        walletGroupId = selectedWalletGroupId)
        ) { progress, action ->
            if (action.state is Action.State.Finished.Success &&
                    (action as? SendWyreOrderRequestAction)?.quote != null) {

                val intent = BuyBitcoinDetailConfirmationActivity.intent(
                        this,
                        info,
                        enteredFiatAmount,
                        action.quote!!,
                        selectedWalletGroupId)

                // The default request code is what lets onActivityResult close this form once the
                // confirmation screen returns.
                horizStartActivityForResult(intent, REQUEST_CODE_DEFAULT)
                // Both branches end by reporting whether the action has reached a finished state.
                action.state is Action.State.Finished
            } else {

                if (action.state is Action.State.Finished.Failure) {
                    // The failure cause reaches the common handler only when it is an Exception;
                    // any other throwable is passed as null.
                    commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                }
                action.state is Action.State.Finished
            }
        }
    }

    /**
     * Returns true only when every input's issue list is empty. Otherwise each mapped field's
     * error is set; inputs whose list is empty get a null error, which clears any message left
     * from an earlier attempt.
     */
    private fun checkValidity(info: SendWyreBioInfo): Boolean {
        val issues = BioFormInputValidator.validate(info)
        if (issues.values.any { it.isNotEmpty() }) {
            // Set error messages on each relevant field
            issues.forEach { (input, issuesForInput) ->
                when (input) {
                    Input.FIRST_NAME -> findViewById<EditText>(R.id.input_first_name)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.LAST_NAME -> findViewById<EditText>(R.id.input_last_name)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.ADDRESS1 -> findViewById<EditText>(R.id.input_street1)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.ADDRESS2 -> findViewById<EditText>(R.id.input_street2)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.ADDRESS_CITY -> findViewById<EditText>(R.id.input_city)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.ADDRESS_STATE -> findViewById<EditText>(R.id.input_state)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.POSTAL_CODE -> findViewById<EditText>(R.id.input_postal)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.COUNTRY -> findViewById<EditText>(R.id.input_country)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.PHONE -> findViewById<EditText>(R.id.input_phone)
                            .error = inputAndIssueToString(input, issuesForInput)
                    Input.EMAIL -> {
                        /* Ignore email */
                    }
                }
            }
            return false
        }
        return true
    }

    // This function formats the validation issues for human display.
    @SuppressLint("StringFormatInvalid")
    private fun inputAndIssueToString(input: Input, issues: List<Issue>): String? {
        // Only one issue is shown per field: the lowest in Issue's natural (declaration) order. An
        // empty list gives null. The chosen message is a format string that receives the field's
        // label as its argument, for example the is-missing text with the city label.
        return issues.sorted().firstOrNull()?.let { firstIssue ->
            getString(
                    when (firstIssue) {
                        EMPTY -> R.string.is_missing
                        MALFORMED -> R.string.is_not_right_format
                        INVALID -> R.string.is_invalid
                        TOO_SHORT -> R.string.is_too_short
                        NOT_SUPPORTED -> R.string.is_not_supported
                        MISSING_COUNTRY_CODE -> R.string.please_add_country_code
                    },

                    getString(
                            when (input) {
                                FIRST_NAME -> R.string.first_name_titlecase
                                LAST_NAME -> R.string.last_name_titlecase
                                EMAIL -> R.string.email_titlecase
                                // Both street lines share the same address label.
                                ADDRESS1,
                                ADDRESS2 -> R.string.address_titlecase
                                ADDRESS_CITY -> R.string.city_titlecase
                                ADDRESS_STATE -> R.string.state_2letter_code_titlecase
                                POSTAL_CODE -> R.string.zip_or_postal_code_titlecase
                                COUNTRY -> R.string.country_titlecase
                                PHONE -> R.string.phone_titlecase
                            }))
        }
    }

    /**
     * Any result from the confirmation screen, including cancel, closes this form; other request
     * codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DEFAULT) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
