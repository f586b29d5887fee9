package casa.keys.vault.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import casa.keys.vault.R
import com.bluelinelabs.conductor.Controller

/**
 * Shown while the mobile key is generated; MobileSetupActivity moves on once the setup action
 * reports back.
 */
class GeneratingController : Controller() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        (activity as MobileSetupActivity).setTopBarColor(R.color.black)
        return inflater.inflate(R.layout.controller_mobile_sig_generating, container, false)
    }
}
