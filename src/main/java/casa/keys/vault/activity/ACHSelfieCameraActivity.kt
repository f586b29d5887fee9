/*
 * Reuses the document camera screen to capture a selfie, overriding only its header string, a
 * fixed ROTATION_0 camera orientation and the proof-of-address capture layout.
 */
package casa.keys.vault.activity

import android.view.Surface
import casa.keys.vault.R

class ACHSelfieCameraActivity : DocumentCameraActivity() {

    override
    fun headerText(): String {
        return getString(R.string.selfie_with_note_titlecase);
    }

    override
    val cameraOrientation: Int
        get() {
            return Surface.ROTATION_0
        }

    override
    val layoutRes: Int
        get() {
            return R.layout.activity_proofaddress_camera_capture
        }

}
