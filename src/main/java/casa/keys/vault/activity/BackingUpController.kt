/*
 * Shows a progress screen inside MobileSetupActivity while a backup runs. Code that owns this
 * controller calls displaySuccess once the backup is done. That shows a dialog whose button ends
 * the host activity with RESULT_OK.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import casa.keys.vault.R
import casa.keys.vault.ui.alertDialog
import com.bluelinelabs.conductor.Controller

class BackingUpController : Controller() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        (activity as MobileSetupActivity).setTopBarColor(R.color.black)
        return inflater.inflate(R.layout.controller_mobile_sig_backing_up, container, false)
    }

    /**
     * Does nothing if the controller is no longer attached, because activity is then null.
     */
    fun displaySuccess() {
        activity?.let {
            it.alertDialog(R.string.seed_phrase_backed_up, R.string.empty_string, R.string.done, {
                // Activity is read again when the button is pressed, since the controller may have
                // been detached while the dialog was open.
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
            })
        }
    }
}
