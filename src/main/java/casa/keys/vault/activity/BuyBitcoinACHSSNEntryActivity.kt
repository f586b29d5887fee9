/*
 * Collects a nine-digit SSN through a StaticInputView, writes it into the inherited detailsModel,
 * and dispatches SendWyrePersonalDetailsUpdateAction behind a full-screen progress overlay. On
 * success it returns to BuyBitcoinACHStatusActivity. On failure it picks a dialog by matching text
 * in the API error response. render refills the input from the model and shows any stored error
 * for the SSN field. The lazy view lookups depend on onCreate calling setContentView before they
 * are first read.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.model.SendWyrePersonalDetailsModel
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SendWyrePersonalDetailsUpdateAction
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.setupStaticEntryNumIntegration
import casa.keys.vault.util.appState
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setErrorIfNeeded
import casa.keys.vault.view.StaticInputView
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class BuyBitcoinACHSSNEntryActivity
  : BuyBitcoinACHPersonalFieldEntryBaseActivity() {
  companion object: LoggerCompanion(BuyBitcoinACHSSNEntryActivity::class) {
    /**
     * The model travels as an intent extra under the literal key DETAILS_MODEL.
     */
    fun intent(context: Context, detailsModel: SendWyrePersonalDetailsModel): Intent =
        context.intentFor<BuyBitcoinACHSSNEntryActivity>("DETAILS_MODEL" to detailsModel)
  }

  // The lookup runs on first access, so it fails if read before setContentView. Its id comes from
  // casa.keymaster.R, not this module's R.
  private val btnPrimary: Button by lazy {
    find<Button>(casa.keymaster.R.id.btn_primary)
  }

  val inputSequenceView: StaticInputView by lazy {
    find<StaticInputView>(R.id.inputs)
  }

  // --------------------------------------------------------------------------------
  //
  // State Functions
  //
  // --------------------------------------------------------------------------------
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_buy_bitcoin_ach_ssn_entry)
    this.inject()
    setStatusBarColor(R.color.gradient_purple_light)
    setupActionBarArrowOnly(this, R.color.white)
    find<View>(R.id.btn_secondary).visibility = View.GONE
    onClick(casa.keymaster.R.id.btn_primary) {
      // The button is enabled only when the joined input is exactly 9 characters, so this value
      // normally holds nine digits.
      val ssn = inputSequenceView.inputStrJoined()
      detailsModel.ssn = ssn

      // The callback gets the finished action, and only Finished.Success leads on to the status
      // screen.
      fullScreenActionProgress(SendWyrePersonalDetailsUpdateAction(detailsModel)) { action ->
        if (action.state is Action.State.Finished.Success) {
          goToAchStatusActivity()
        } else {
          val e = (action.state as? Action.State.Finished.Failure)?.e
          // Errors are matched by substring on the raw response, and the first match wins. A
          // response containing both emailInUse and phoneNumInUse shows only the email dialog.
          if (e is VaultApiError && e.apiErrorResponse.contains("validation.account.emailInUse")) {
            alertDialog(
                title = R.string.email_already_in_use_sendwyre_title,
                message = R.string.email_already_in_use_sendwyre_msg,
                positiveButtonText = android.R.string.ok,
                onPositiveClick = { },
                image = R.drawable.ic_error_thin_icon)
          } else if (e is VaultApiError && e.apiErrorResponse.contains("Must be over 18 years of age")) {
            alertDialog(
                title = R.string.error_generic_title,
                message = R.string.must_be_over_18_years_of_age,
                positiveButtonText = android.R.string.ok,
                onPositiveClick = { },
                image = R.drawable.ic_error_thin_icon
            )
          } else if (e is VaultApiError && e.apiErrorResponse.contains("validation.account.phoneNumInUse")) {
            alertDialog(
                title = R.string.phone_already_in_use_sendwyre_title,
                message = R.string.phone_already_in_use_sendwyre_msg,
                positiveButtonText = android.R.string.ok,
                onPositiveClick = { },
                image = R.drawable.ic_error_thin_icon
            )
          } else {
            // This catches everything else: non-VaultApiError failures and responses with no known
            // substring. If the failure's e is not an Exception, the safe cast passes null.
            commonErrorHandler(
                (action.state as? Action.State.Finished.Failure)?.e as? java.lang.Exception
            ) { }
          }
        }
      }
    }
    onClick(R.id.btn_secondary) {
      goToAchStatusActivity()
    }
    onClick(R.id.btn_more_info) {
      startActivity<BuyBitcoinACHInfoExplanationActivity>()
    }
    onClick(R.id.iv_secure_view) {
      // Each tap flips masking. The icon then shows visibility_on while the digits are visible and
      // visibility_off while they are masked.
      inputSequenceView.isSecure = !inputSequenceView.isSecure
      val secure = inputSequenceView.isSecure
      if (!secure) {
        find<ImageView>(R.id.iv_secure_view).imageResource = R.drawable.ic_visibility_on_white
      } else if (secure) {
        find<ImageView>(R.id.iv_secure_view).imageResource = R.drawable.ic_visibility_off_white
      }
    }
    setupStaticEntryNumIntegration(inputSequenceView) {
      // This runs on every input change. With 8 digits the button is disabled, and with 9 it is
      // enabled.
      btnPrimary.isEnabled = inputSequenceView.inputStrJoined().length == 9
    }
    // Entry starts masked.
    inputSequenceView.isSecure = true
  }

  override fun render() {
    // This restores an SSN already held in the model, so returning to the screen keeps the earlier
    // entry.
    detailsModel.ssn?.let {
      inputSequenceView.setNum(it)
    }
    // This shows any error recorded in app state for ACHField.IndividualSsn.
    setErrorIfNeeded(dispatcher.appState, ACHField.IndividualSsn)
  }

  fun goToAchStatusActivity() {
    intentFor<BuyBitcoinACHStatusActivity>().apply {
      // With CLEAR_TOP, an existing status activity in the task is brought forward and the
      // activities above it are finished, so no second copy is stacked.
      flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }.let {
      startActivity(it)
    }
  }
}
