/*
 * Builds a one-page printable backup sheet carrying a QR code of a device group's cipher texts,
 * then renders it to a PDF file. generatePdfView inflates the page layout into a page-sized
 * FrameLayout, fills its labels from string templates and the current local date and time, and
 * attaches it to the caller's container. outputToPdf then draws that view onto a single PDF page
 * and writes it to disk. The QR payload is the JSON form of a QrBackupCipherText holding the group
 * id and the cipher-text map.
 */
package casa.keys.vault.toolbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import casa.keys.vault.R
import casa.keys.vault.dateToParts
import casa.keys.vault.model.QrBackupCipherText
import casa.keys.vault.model.User
import casa.keys.vault.model.mobileKeyDisplayName
import casa.keys.vault.ui.encodeStringToQrBitmap
import casa.keys.vault.util.inflateChild
import java.io.File
import java.io.FileOutputStream
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object QrCodeBackup {

    /**
     * Page size in PDF points: 612 x 792 is 8.5 x 11 inches at 72 points per inch, the same size
     * outputToPdf uses for its page.
     */
    val pageWidth = 612
    val pageHeight = 792

    // width must be 612, which is the number of points in a standard 8.5 x 11 document
    fun generatePdfView(
        context: Context,
        contentView: ViewGroup,
        keysetLabel: String,
        tier: User.Tier,
        deviceGroupId: String,
        cipherTexts: Map<String, String>
    ): View {

        // The wrapper's layout params use the page size, so the inflated sheet is laid out at the
        // dimensions that are later drawn into the PDF.
        val layout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(pageWidth, pageHeight, Gravity.TOP)
        }
        val view = layout.inflateChild(R.layout.page_enc_backup)
        val mobileKeyDisplayName = context.getString(mobileKeyDisplayName(keysetLabel))
        view.findViewById<TextView>(casa.keymaster.R.id.tv_title).text =
                context.getString(R.string.casa_key_backup_template, mobileKeyDisplayName)
        view.findViewById<TextView>(R.id.tv_instruction_1).text =
                context.getString(R.string.qr_recover_instruction_2, mobileKeyDisplayName)
        val bodyWalletOrDevice = context.getString(getBackupBodyDeviceLabel(keysetLabel))
        view.findViewById<TextView>(R.id.tv_body).text =
            context.getString(
                R.string.casa_key_backup_body_template,
                bodyWalletOrDevice,
                bodyWalletOrDevice)

        /* Date & time fields */
        val dateParts = dateToParts(DateTime().withZone(DateTimeZone.getDefault()))
        view.findViewById<TextView>(R.id.tv_month).text = dateParts.month
        view.findViewById<TextView>(R.id.tv_day_of_month).text = dateParts.dayOfMonth
        view.findViewById<TextView>(R.id.tv_year).text = dateParts.year
        view.findViewById<TextView>(R.id.tv_time).text = dateParts.timeOfDay

        view.findViewById<TextView>(R.id.tv_how_title).text =
                context.getString(R.string.qr_how_to_recover_template, mobileKeyDisplayName)

        // 500 is the bitmap width handed to the QR encoder.
        view.findViewById<ImageView>(R.id.iv_qr_code)
                .setImageBitmap(generateQrBitmap(deviceGroupId, cipherTexts, 500))
        // Index 0 makes the page the container's first child, so it is drawn beneath any existing
        // children.
        contentView.addView(layout, 0)
        return layout
    }

    /**
     * Only the exact label "Phone" gets the pay-key wording; any other label, including other
     * casing, falls back to the wallet wording.
     */
    @StringRes
    fun getBackupBodyDeviceLabel(keysetLabel: String) = when (keysetLabel) {
        "Phone" -> R.string.pay_key_titlecase
        else -> R.string.casa_key_backup_wallet_string
    }

    fun generateQrBitmap(
        deviceGroupId: String,
        cipherTexts: Map<String, String>,
        qrCodeImageViewWidth: Int
    ): Bitmap = encodeStringToQrBitmap(JsonParser.serialize(QrBackupCipherText(deviceGroupId, cipherTexts)),
        qrCodeImageViewWidth)

    fun outputToPdf(
        context: Context,
        view: View,
        outputDir: File = context.cacheDir
    ): File {
        val document = PdfDocument()
        // Same 612 x 792 as pageWidth and pageHeight, page number 1. The view is drawn as it
        // stands, so it must already be laid out for its content to show.
        val pageInfo = PdfDocument.PageInfo.Builder(612, 792, 1).create()
        val page = document.startPage(pageInfo)
        view.draw(page.canvas)
        document.finishPage(page)
        // The name embeds a timestamp from qrCodeBackupDateTimeFormat; a file already holding that
        // name in outputDir is overwritten.
        val file = File(outputDir, "Casa-Backup-${qrCodeBackupDateTimeFormat()}.pdf")
        // use closes the stream even if writeTo throws. The document is closed only after a
        // successful write.
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()
        return file
    }
}
