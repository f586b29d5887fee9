/*
 * Collects the user's email as one step of the ACH personal-details flow. The email is stored on
 * detailsModel before moving on to birthday entry. The continue button starts disabled, and a text
 * watcher enables it only while the input is a non-blank valid email. render prefills the field
 * from the stored email, or else from the app state user's email. It also flags any error reported
 * for the individual-email ACH field.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Editable
import android.widget.Button
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.emailIsValid
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.setErrorIfNeeded
import org.jetbrains.anko.intentFor

class BuyBitcoinACHEmailEntryActivity : BuyBitcoinACHPersonalFieldEntryBaseActivity() {
  val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }
  val editText: EditText by lazy { findViewById<EditText>(R.id.input) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_buy_bitcoin_ach_email_entry)
    inject(this)
    setStatusBarColor(R.color.gradient_purple_light)
    setupActionBarArrowOnly(this, R.color.white)

    btnPrimary.setOnClickListener {
      // The email is trimmed, so surrounding spaces never reach the stored value.
      detailsModel.email = editText.editableText.toString().trim()
      goToNextActivity()
    }
    btnPrimary.isEnabled = false

    editText.addTextChangedListener(object : OnTextChanged() {
      override fun afterTextChanged(s: Editable?) {
        val ss = s?.toString().orEmpty()

        btnPrimary.isEnabled = ss.isNotBlank() && emailIsValid(ss)
      }
    })

    editText.requestFocus()
  }

  private fun goToNextActivity() {
    horizStartActivity(
        intentFor<BuyBitcoinACHBirthdayEntryActivity>()
    )
  }

  private fun setToVaultEmail() {
    val user = dispatcher.appState?.user
    editText.setText(user?.email)
    // Puts the cursor at the end; a null user email leaves the field empty, with length 0.
    editText.setSelection(editText.text.length)
  }

  override fun render() {
    // A previously entered email takes precedence over the account email, and each render rewrites
    // the field.
    detailsModel.email?.let {
      editText.setText(it)
      editText.setSelection(editText.text.length)
    } ?: setToVaultEmail()

    setErrorIfNeeded(dispatcher.appState, ACHField.IndividualEmail)
  }

}
