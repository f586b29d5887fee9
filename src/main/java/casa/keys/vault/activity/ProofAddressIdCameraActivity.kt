/*
 * Camera capture screen for a proof-of-address photo, supplying its own header text and layout
 * resource.
 */
package casa.keys.vault.activity

import casa.keys.vault.R

class ProofAddressIdCameraActivity : DocumentCameraActivity() {
    override fun headerText(): String {
        return getString(R.string.proof_of_address_photo)
    }

    override val layoutRes: Int
        get() = R.layout.activity_proofaddress_camera_capture
}
