/*
 * Entry screen that offers two ways to health-check a device group's device at a location. The
 * primary button starts the QR-code check with the intent's group id, location and device type.
 * The secondary button looks up the group's device stored at that location and opens the intro
 * health check for it. Both child screens are started with REQUEST_CODE_DEFAULT, and their result
 * code is passed straight back to this screen's caller.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWith
import casa.keys.vault.util.appState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class QRCodeHealthCheckInfoActivity : ReduxHorizontalTransitionActivity() {

  val deviceType by lazy {
    // Defaults to "keystone" when the extra is absent or null, matching the QR-code check screen.
    intent.extras?.get("device_type") as String? ?: "keystone"
  }

  companion object : LoggerCompanion(QRCodeHealthCheckInfoActivity::class) {
    fun intent(
      context: Context,
      deviceGroupId: String,
      locationType: String,
      deviceType: String?,
    ) = context.intentFor<QRCodeHealthCheckInfoActivity>(
            "device_group_id" to deviceGroupId,
            "location_type" to locationType,
            "device_type" to deviceType
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_qr_code_health_check_info)
    setupForDarkBackgroundWizard()

    onClick(casa.keymaster.R.id.btn_primary) {
      // Extras are read at click time; the casts throw if they are missing.
      val deviceGroupId = intent.extras?.get("device_group_id") as String
      val locationType = intent.extras?.get("location_type") as String
      horizStartActivityForResult(
              QRCodeHealthCheckActivity.intent(this, deviceGroupId, locationType, deviceType),
              REQUEST_CODE_DEFAULT
      )
    }
    onClick(R.id.btn_secondary) {
      val locationType = intent.extras?.get("location_type") as String
      // Each lookup returns from the click handler without feedback, so a missing dispatcher, an
      // unknown group or no device at that location makes the tap do nothing.
      val appState = Dispatcher.instance?.appState ?: return@onClick
      val group = appState
              .deviceGroupFromId(intent.extras?.get("device_group_id") as String)
              ?: return@onClick
      // Health check for the device of this group stored at the given location
      val id = group
              .devices
              .firstOrNull { device -> device.locationType == locationType }?.id
              ?: return@onClick
      horizStartActivityForResult(
              HealthCheckIntroActivity.intent(
                      this, id, group.id, locationType, null, deviceType
              ),
              REQUEST_CODE_DEFAULT
      )
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Finishing with the child's result code means an OK or cancel from either path also closes
    // this screen with the same code.
    if (requestCode == REQUEST_CODE_DEFAULT) finishWith(resultCode)
    else super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Nothing on this screen depends on app state, so there is nothing to redraw.
   */
  override fun render() = Unit
}
