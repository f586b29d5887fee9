/*
 * Shows a warning screen before a device's seed phrase is exported, then routes the user on.
 * Continuing first asks for a lock-screen unlock when one is set up. Once unlocked, or when no
 * lock screen exists, it opens the password-confirm screen if the app state reports an internet
 * connection, and the offline screen otherwise. Going back simply closes the screen.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keymaster.R as KeymasterR
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.lockScreenIsSetup
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_KEY_UNLOCK

class SeedExportWarningActivity : ReduxHorizontalTransitionActivity() {

  companion object {
    val logger = LoggerFactory.getLogger(SeedExportWarningActivity::class.java)

    fun intent(context: Context, deviceId: String): Intent {
      return context.intentFor<SeedExportWarningActivity>(
          "device_id" to deviceId)
    }
  }

  /**
   * Read lazily from the "device_id" extra that intent() sets; the cast throws if the extra is
   * missing.
   */
  val deviceId: String by lazy { intent.extras?.get("device_id") as String }

  override fun render() {

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    inject()

    setContentView(R.layout.activity_seed_export_warning)

    setupForDarkBackgroundWizard()

    onClick(KeymasterR.id.btn_go_back) {
      finish()
    }

    onClick(KeymasterR.id.btn_continue) {
      // With no device lock screen there is nothing to confirm, so the flow goes straight on.
      if (lockScreenIsSetup()) {
        startActivityForResult(
            LockScreenActivity.intent(this,
                title = getString(R.string.key_unlock_title),
                subtitle = getString(R.string.key_unlock_message),
                description = getString(R.string.confirm_for_mobile_key_export)
            ),
            REQUEST_KEY_UNLOCK
        )
      } else {
        onContinue()
      }
    }
  }

  private fun onContinue() {
    val store = Dispatcher.instance
    val state = store?.appState

    // A missing store or state is treated like being offline, so the flow falls back to the
    // offline screen.
    if (store != null && state != null && state.internetConnected) {
      horizStartActivity(SeedExportConfirmPasswordActivity.intent(this, deviceId))
    } else {
      horizStartActivity(SeedExportOfflineActivity.intent(this, deviceId))
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any other request code, or a cancelled unlock, leaves this screen open and passes the result
    // to the superclass.
    if (requestCode == REQUEST_KEY_UNLOCK && resultCode == Activity.RESULT_OK) {
      logger.debug("successful unlock")
      onContinue()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
