/*
 * Shows one device group's key backup for export. The title and message text are filled in, and
 * the message carries a clickable help link. A QR code of the group's cipher texts is rendered off
 * the main thread. A PDF view built from the same cipher texts is written to the cache by the
 * primary button and offered through a share chooser. Both the text setup and the PDF setup look
 * the group up in the app state and hand off to the common error handler when a value is missing.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.model.mobileKeyDisplayName
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.DeviceDataNotFound
import casa.keys.vault.redux.impl.composite.DeviceGroupNotFound
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.QrCodeBackup
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.getScreenWidth
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import java.io.File
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class ExportKeyBackupActivity : ReduxHorizontalTransitionActivity() {
    companion object : LoggerCompanion(ExportKeyBackupActivity::class) {
        /**
         * Puts the group id under "device_group_id", the key that deviceGroupId reads back, so
         * callers must start this screen through this method.
         */
        fun intent(context: Context, deviceGroupId: String): Intent {
            return context.intentFor<ExportKeyBackupActivity>(
                    "device_group_id" to deviceGroupId
            )
        }
    }

    /**
     * Read lazily on first use in onCreate and cast straight to String, so the extra set by
     * intent() is required.
     */
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    val ivQRCode by lazy { findViewById<ImageView>(R.id.qr_code) }
    val pdfRoot by lazy { findViewById<ViewGroup>(R.id.vg_pdf_root) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_key_backup)

        setupForDarkBackgroundWizard()

        // The user tier is ignored inside the block and only serves as a gate, so the title and
        // message are set only when both it and the group are present.
        safeLet(Dispatcher.instance?.appState?.deviceGroupFromId(deviceGroupId),
                Dispatcher.instance?.appState?.user?.tier) { newDeviceGroup, _ ->
            val keyDisplayName = getString(mobileKeyDisplayName(newDeviceGroup.label))
            findViewById<TextView>(casa.keymaster.R.id.tv_title).apply {
                text = getString(R.string.export_keyset_backup_titlecase_template, keyDisplayName)
            }

            findViewById<TextView>(casa.keymaster.R.id.tv_msg).apply {
                // The display name is substituted into the template first, and the result is then
                // parsed as HTML so its anchors become link spans.
                val htmlString = String.format(getText(R.string.export_keyset_msg_template).toString(), keyDisplayName)
                text = Html.fromHtml(htmlString)
                // make clickable links work
                movementMethod = LinkMovementMethod.getInstance()

                // Restyles the link spans in purple without underlines; tapping one opens the help
                // article in a browser.
                stripUnderlines(this, R.color.purple) {
                    browse("https://support.vendor.example/hc/en-us/articles/QR-Code-Backups-for-Mobile-Key-and-Single-Key")
                }
            }
        } ?: commonErrorHandler(null) { finish() }

        // Fetching the cipher texts and generating the bitmap run in io, and every view change or
        // dialog is posted back through main.
        io {
            try {
                Dispatcher.keysetComposite?.getCipherTextsForDeviceGroup(
                        deviceGroupId)?.let {
                    // The bitmap is sized to the screen width so the code fills the display.
                    val bmp = QrCodeBackup.generateQrBitmap(deviceGroupId, it, getScreenWidth())

                    main { ivQRCode.setImageBitmap(bmp) }
                } ?: main { commonErrorHandler(null) { finish() } }
            } catch (deviceDataNotFound: DeviceDataNotFound) {
                // The two not-found cases come before the general Exception catch, so they get a
                // specific dialog instead of the common handler.
                logger.error(deviceDataNotFound.safeMessage, deviceDataNotFound)
                main { alertDialog(R.string.error_generic_title, R.string.could_not_find_key, android.R.string.ok, { finish() }) }
            } catch (deviceGroupNotFound: DeviceGroupNotFound) {
                logger.error(deviceGroupNotFound.safeMessage, deviceGroupNotFound)
                main { alertDialog(R.string.error_generic_title, R.string.could_not_find_key, android.R.string.ok, { finish() }) }
            } catch (e: Exception) {
                main { commonErrorHandler(e) { finish() } }
            }
        }

        // on failure the error is logged and the result is not a map, so safeLet below falls through
        val cipherTextsForDeviceGroup = try {
            Dispatcher.keysetComposite?.getCipherTextsForDeviceGroup(deviceGroupId)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
        }

        // The as? cast can only check that the value is a Map, not its key and value types, so the
        // unchecked warning is suppressed.
        @Suppress("UNCHECKED_CAST")
        safeLet(Dispatcher.instance?.appState?.deviceGroupFromId(deviceGroupId), appState?.user?.tier,
                cipherTextsForDeviceGroup as? Map<String, String>) {
            deviceGroup, tier, cipherTexts ->
            val pdfView = QrCodeBackup.generatePdfView(this, pdfRoot, deviceGroup.label, tier, deviceGroupId, cipherTexts)

            // The click only becomes active once the PDF view is built; if any input is missing,
            // the button stays unwired.
            onClick(casa.keymaster.R.id.btn_primary) {
                // The export folder lives under cacheDir, and mkdirs on every click is harmless
                // once it exists.
                with(File(cacheDir.absolutePath + "/export")) {
                    mkdirs()
                    val file = QrCodeBackup.outputToPdf(this@ExportKeyBackupActivity, pdfView, this)
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    val shareUri = FileProvider.getUriForFile(
                            this@ExportKeyBackupActivity,
                            "${packageName}.provider",
                            file)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // The MIME type comes from the provider for this URI, so receiving apps see
                    // the file type.
                    shareIntent.setType(contentResolver.getType(shareUri))
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
                    // Lets the app chosen in the chooser read the content URI without any storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.export_encrypted_backup)))
                }
            }

        } ?: commonErrorHandler(null)


    }

    /**
     * This screen draws nothing from state updates.
     */
    override fun render() {}

}
