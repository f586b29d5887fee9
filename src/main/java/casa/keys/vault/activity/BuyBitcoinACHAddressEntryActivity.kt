/*
 * Collects the buyer's US street address for an ACH bank purchase and stores it on the shared
 * detailsModel before moving on to SSN entry. The state field opens a dialog listing the supported
 * states to pick from. submit checks the required fields and then builds the address. render fills
 * the form back in from detailsModel and marks any recorded address error.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.R
import casa.keys.vault.model.sendwyre.ACHAddress
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.toolbox.BioFormInputValidator
import casa.keys.vault.toolbox.SimpleRVAdapter
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.appState
import casa.keys.vault.util.getStateDisplayRes
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setErrorIfNeeded

import kotlinx.android.synthetic.main.activity_buy_bitcoin_ach_address_entry.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource

class BuyBitcoinACHAddressEntryActivity : BuyBitcoinACHPersonalFieldEntryBaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_buy_bitcoin_ach_address_entry)
    inject()

    setStatusBarColor(R.color.gradient_purple_light)
    setupActionBarArrowOnly(this, R.color.white)

    // The picker opens only when the state field gains focus; losing focus returns at once and
    // shows nothing.
    input_state.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) return@setOnFocusChangeListener
      // Declared before the builder so the click lambdas inside can capture it; it is assigned
      // once show returns, and the lambdas run only on later clicks, when it already holds the
      // open dialog.
      var dialogInterface: DialogInterface? = null
      dialogInterface = alert {
        val view = View.inflate(
          this@BuyBitcoinACHAddressEntryActivity, R.layout.dialog_country_selection, null
        )
        view.find<TextView>(R.id.title).textResource = R.string.supported_us_states
        view.find<RecyclerView>(casa.keymaster.R.id.recycler_view).also {
          it.layoutManager = LinearLayoutManager(this@BuyBitcoinACHAddressEntryActivity)
          it.adapter = SimpleRVAdapter(
            BioFormInputValidator.SUPPORTED_US_STATE_CODES.map {
              getStateDisplayRes(it).let { displayRes ->
                Pair(
                  displayRes?.let { getString(it) }
                    ?: null, it
                )
              }
            }.filterNot { it.first == null } as List<Pair<String, Any>>, R.layout.partial_simple_textview
          ) {
            // OnClick for a state
            input_state.setText(it as String)
            dialogInterface?.dismiss()
          }
        }
        // The dialog's primary button closes the picker and leaves the state field as it was.
        view.find<View>(casa.keymaster.R.id.btn_primary).setOnClickListener {
          dialogInterface?.dismiss()
        }

        customView = view
      }.show()
    }

    onClick(casa.keymaster.R.id.btn_primary) {
      submit()
    }

    // Focus starts on the first address line instead of the state field, whose focus listener
    // would otherwise open the picker.
    input_address1.requestFocus()
  }

  private fun submit() {
    val inputCity = input_city.text
    val inputAddress1 = input_address1.text
    val inputPostal = input_postal.text
    val inputState = input_state.text

    val error = when {
        inputCity.isBlank() -> getString(R.string.you_must_specify_a_city)
        inputAddress1.isBlank() -> getString(R.string.you_must_specify_an_address)
        inputPostal.isBlank() -> getString(R.string.you_must_specify_a_postal_code)
        inputState.isBlank() -> getString(R.string.you_must_specify_a_state)
      else -> null
    }

    if (error != null) {
      alertDialog(
        "",
        error,
        image = R.drawable.ic_error_thin_icon
      )
    } else {
      val address1 = inputAddress1.toString()
      val address2 = input_address2.text.toString()
      val city = inputCity.toString()
      val postal = inputPostal.toString()
      val state = inputState.toString()

      // The country is always "US", matching the US-only state list; note that the constructor
      // takes state before postal code.
      detailsModel.address = ACHAddress(
        address1,
        address2,
        city,
        state,
        postal,
        "US"
      )
      goToNextActivity()
    }
  }

  private fun goToNextActivity() {
    horizStartActivity(
      intentFor<BuyBitcoinACHSSNEntryActivity>()
    )
  }

  /**
   * Refills every field from a previously stored address, so returning to this screen shows the
   * earlier entries. It then flags the residence-address field with any error held in app state.
   */
  override fun render() {
    detailsModel.address?.let { address ->
      input_address1.setText(address.street1)
      input_address2.setText(address.street2)
      input_city.setText(address.city)
      input_postal.setText(address.postalCode)
      input_state.setText(address.state)
    }

    setErrorIfNeeded(dispatcher.appState, ACHField.IndividualResidenceAddress)
  }

}
