/*
 * Collects the buyer's date of birth as eight digits in MMddyyyy order, stores it on the shared
 * detailsModel and moves on to phone entry. Every digit change re-runs the validity check, which
 * parses the digits and enables the continue button only for a real date.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.Button

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.setupStaticEntryNumIntegration
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.setErrorIfNeeded
import casa.keys.vault.view.StaticInputView

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDate

class BuyBitcoinACHBirthdayEntryActivity : BuyBitcoinACHPersonalFieldEntryBaseActivity() {

  companion object : LoggerCompanion(BuyBitcoinACHBirthdayEntryActivity::class)

  val btnPrimary by lazy { find<Button>(casa.keymaster.R.id.btn_primary) }
  val inputSequenceView by lazy { find<StaticInputView>(R.id.inputs) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_buy_bitcoin_ach_birthday_entry)
    inject()

    setStatusBarColor(R.color.gradient_purple_light)
    setupActionBarArrowOnly(this, R.color.white)

    btnPrimary.setOnClickListener {
      try {
        detailsModel.dob = localDate()
        goToNextActivity()
      } catch (ex: Exception) {
        logger.error(ex.safeMessage, ex)
      }
    }
    // The button starts disabled; checkValidity enables it only once the digits parse to a valid
    // date.
    btnPrimary.isEnabled = false

    setupStaticEntryNumIntegration(inputSequenceView) { checkValidity() }
  }

  private fun goToNextActivity() {
    horizStartActivity(
      intentFor<BuyBitcoinACHPhoneEntryActivity>()
    )
  }

  private fun checkValidity() {
    btnPrimary.isEnabled = localDate() != null
  }

  /**
   * Example: the slots 0,3,1,5,1,9,9,0 give month "03", day "15" and year "1990", which becomes
   * LocalDate(1990, 3, 15).
   */
  private fun localDate(): LocalDate? {
    try {
      val dob = inputSequenceView.inputStr()
      val month = "" + (dob[0] ?: 0) + (dob[1] ?: "")
      val day = "" + (dob[2] ?: 0) + (dob[3] ?: "")
      val year = "" + (dob[4] ?: 0) + (dob[5] ?: "") + (dob[6] ?: "0") + (dob[7] ?: "")

      // A year that is still missing a digit comes out shorter than 4 characters and yields null,
      // so a half-typed year never enables the button.
      return if (month.isBlank() || day.isBlank() || year.isBlank() || year.length != 4) {
        null
      } else {
        // Joda rejects an out-of-range month or day, such as 13 or 31 February, by throwing, and
        // the catch below turns that into null.
        LocalDate(year.toInt(), month.toInt(), day.toInt())
      }
    } catch (ex: Exception) {
      return null
    }
  }

  override fun render() {
    detailsModel.dob?.let { dob ->
      try {
        // Writes the stored date back as MMddyyyy digits, then re-checks so the button is enabled
        // for a date that was already entered.
        inputSequenceView.setNum(dob.toString("MMddyyyy"))
        checkValidity()
      } catch (ex: Exception) {
        logger.error(ex.safeMessage, ex)
      }
    }

    setErrorIfNeeded(dispatcher.appState, ACHField.IndividualDateOfBirth)
  }
}
