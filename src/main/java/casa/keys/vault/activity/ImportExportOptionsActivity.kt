/*
 * Presents the import and export choices for one device group and device, whose ids arrive as
 * extras set by the companion's intent builder. The import row is wired once in onCreate. render
 * runs on every resume and reads the shared Dispatcher state to enable the export and account rows
 * only when the keyset composite reports a key for this device. Changing the backup account ends
 * the screen with a flagged result for the caller.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.mobileKeyDisplayName
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.setupForDarkBackgroundWizard

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT

class ImportExportOptionsActivity : ReduxHorizontalTransitionActivity() {

  companion object : LoggerCompanion(ImportExportOptionsActivity::class) {
    fun intent(context: Context, deviceGroupId: String, deviceId: String): Intent =
        context.intentFor<ImportExportOptionsActivity>(
            "device_group_id" to deviceGroupId,
            "device_id" to deviceId)

    const val CHANGE_BACKUP_KEY = "signOutAndPrompt"
  }

  /**
   * Both extras must be present as strings, as intent() supplies them, or the first read of either
   * property fails the cast.
   */
  val deviceGroupId: String by lazy { intent.extras?.get("device_group_id") as String }
  val deviceId: String by lazy { intent.extras?.get("device_id") as String }

  private val exportWalletBackupOnClick = { _: View ->
    horizStartActivity(ExportKeyBackupActivity.intent(this, deviceGroupId))
  }

  private val exportPrivateKeyOnClick = { _: View ->
    horizStartActivity(SeedExportWarningActivity.intent(this, deviceId))
  }

  private val importKeyOptionsOnClick = { _: View ->
    horizStartActivity(ImportKeyBackupActivity.intent(this, deviceGroupId, deviceId))
  }

  private val changeBackupAccountOnClick = { _: View ->
    logger.debug("Changing google drive account")
    val returnIntent = Intent()
    returnIntent.putExtra(CHANGE_BACKUP_KEY, true)
    setResult(REQUEST_BACKUP_SIGN_OUT_AND_PROMPT, returnIntent)
    finish()
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_import_export_options)
    inject(this)
    setupForDarkBackgroundWizard()
    find<ViewGroup>(R.id.vg_import_backup).setOnClickListener(importKeyOptionsOnClick)
  }

  override fun onResume() {
    super.onResume()
    // Rendering on resume picks up key state that changed while another screen was on top.
    render()
  }

  override fun render() {
    val deviceGroup = Dispatcher.instance?.appState?.deviceGroupFromId(deviceGroupId)
    val user = Dispatcher.instance?.appState?.user
    // The tier only gates the lookup: if the group or the user's tier is null, the name stays null
    // and the title falls back to "Device".
    val mobileKeyDisplayName = safeLet(deviceGroup, user?.tier) { deviceGroup, tier ->
      getString(mobileKeyDisplayName(deviceGroup.label))
    }

    val keysetCompositeState = Dispatcher.keysetComposite
    // A missing keyset composite counts as no key, so the three rows below stay disabled.
    val deviceKeyFound = keysetCompositeState?.deviceKeyFound(deviceId) ?: false
    logger.debug("deviceKeyFound: $deviceKeyFound")

    with(find<ViewGroup>(R.id.vg_export_private_key)) {
      isEnabled = deviceKeyFound
      // Clearing the listener as well as disabling the row stops taps, and a later render with a
      // key sets it again.
      setOnClickListener(if (deviceKeyFound) exportPrivateKeyOnClick else null)
    }

    with(find<ViewGroup>(R.id.vg_export_wallet_backup)) {
      isEnabled = deviceKeyFound
      setOnClickListener(if (deviceKeyFound) exportWalletBackupOnClick else null)
      find<TextView>(casa.keymaster.R.id.tv_title).text =
          getString(R.string.export_key_template, mobileKeyDisplayName ?: "Device")
    }

    with (find<ViewGroup>(R.id.vg_change_google_drive_account)) {
      isEnabled = deviceKeyFound
      setOnClickListener(if (deviceKeyFound) changeBackupAccountOnClick else null)
    }
  }
}
