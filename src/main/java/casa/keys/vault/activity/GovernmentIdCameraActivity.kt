/*
 * Camera screen for photographing a government ID that reuses DocumentCameraActivity, supplying
 * only its layout and header text; the document type and subtype travel as intent extras.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.displayNameRes
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType

import org.jetbrains.anko.intentFor

class GovernmentIdCameraActivity : DocumentCameraActivity() {

    companion object: LoggerCompanion(GovernmentIdCameraActivity::class) {
        fun intent(context: Context, achDocumentType: ACHDocumentType, achDocumentSubType: ACHDocumentSubType):
                Intent = context.intentFor<GovernmentIdCameraActivity>(
                "ach_document_type" to achDocumentType,
                "ach_document_subtype" to achDocumentSubType)
    }

    override val layoutRes = R.layout.activity_document_camera_capture

    /**
     * Joins the subtype name, the type name and the photo word with single spaces, each resolved
     * from its string resource.
     */
    override fun headerText() = "${getString(achDocumentSubType.displayNameRes)} " +
            "${getString(achDocumentType.displayNameRes)} ${getString(R.string.photo_titlecase)}"
}
