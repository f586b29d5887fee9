/*
 * Runs the QR-code health check for one device group at one location. On creation it dispatches
 * HealthCheckInfoAction with the ids from the launching intent. On success it turns the returned
 * message and derivation path into a single QR code and keeps the signature id. The primary button
 * does nothing until that id is set. After that it opens the scan screen, and an OK result from
 * there finishes this activity with OK. Any other outcome is logged if it is a failure and goes to
 * the common error handler, whose callback cancels.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.HealthCheckInfoAction
import casa.keys.vault.toolbox.AirGapTransferUtils
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.intentFor

class QRCodeHealthCheckActivity :
        AbstractAnimatedQRCodeDisplayActivity() {

  val deviceGroupId by lazy {
    // The cast to a non-null String throws if the extra is missing; the first read happens when
    // onCreate dispatches the action.
    intent.extras?.get("device_group_id") as String
  }

  val locationType by lazy {
    intent.extras?.get("location_type") as String
  }

  val deviceType by lazy {
    // Falls back to "keystone" when the extra is absent or null, which happens when the
    // companion's intent is given a null device type.
    intent.extras?.get("device_type") as String? ?: "keystone"
  }

  /**
   * Stays null until the info action succeeds with both fields present.
   */
  var sigId: String? = null

  companion object : LoggerCompanion(QRCodeHealthCheckActivity::class) {
    fun intent(
      context: Context,
      deviceGroupId: String,
      locationType: String,
      deviceType: String?,
    ) = context.intentFor<QRCodeHealthCheckActivity>(
            "device_group_id" to deviceGroupId,
            "location_type" to locationType,
            "device_type" to deviceType
    )
  }

  /**
   * Registered as a field initializer so it exists before the activity starts, which the Activity
   * Result API requires.
   */
  val infoLauncher = registerForActivityResult(
          ActivityResultContracts.StartActivityForResult()
  ) { if (it.resultCode == Activity.RESULT_OK) finishWithOK() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    inject()
    setContentView(R.layout.activity_qr_code_health_check)
    setupForDarkBackgroundWizard()

    dispatchAndObserve(HealthCheckInfoAction(deviceGroupId, locationType)) {
      if (isDestroyed) return@dispatchAndObserve
      // A success with a null msgToSign or derivationPath takes the else branch, like any other
      // emission.
      if (it is HealthCheckInfoAction && it.state is Action.State.Finished.Success &&
              it.msgToSign != null && it.derivationPath != null) io {
        sigId = it.sigId
        qrCodeStrs = listOf(
                AirGapTransferUtils.msgToSignToUr(it.msgToSign!!, it.derivationPath!!)
        )
        displayQrCodes()
      }
      else {
        (it.state as? Action.State.Finished.Failure)?.e?.let { e ->
          logger.error(e.message ?: "empty msg", e)
        }
        commonActionErrorHandler(it) { finishWithCanceled() }
      }
    }

    // While sigId is null, for example before the action finishes or after it fails, a tap is
    // ignored.
    onClick(casa.keymaster.R.id.btn_primary) {
      sigId?.let {
        infoLauncher.launch(
                QRDeviceHealthCheckScanInfoActivity.intent(this, it, deviceType),
                horizActivityOptions()
        )
      }
    }
  }

}
