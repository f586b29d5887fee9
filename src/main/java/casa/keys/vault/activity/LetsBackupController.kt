/*
 * Conductor controller for the backup prompt during mobile setup. It inflates its layout, sets the
 * host activity's top bar to black, and wires three buttons. One opens the how-it-works activity,
 * one passes continue to MobileSetupActivity, and one pushes AreYouSureController.
 */
package casa.keys.vault.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import casa.keys.vault.R
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import org.jetbrains.anko.startActivity

class LetsBackupController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(
            R.layout.controller_mobile_sig_lets_backup,
            container,
            false
        )

        view.findViewById<View>(R.id.btn_how_it_works).setOnClickListener {
            activity?.startActivity<HowItWorksBackupActivity>()
        }

        (activity as MobileSetupActivity).setTopBarColor(R.color.black)

        // A safe cast here, so a tap after the controller has detached, or under another host, is
        // ignored; the top bar call above uses a hard cast and would throw instead.
        view.findViewById<View>(casa.keymaster.R.id.btn_continue).setOnClickListener {
            (activity as? MobileSetupActivity)?.clickBackupContinue()
        }
        view.findViewById<View>(R.id.btn_no_thanks).setOnClickListener {
            // The same horizontal handler for push and pop makes going back slide in the opposite
            // direction.
            router.pushController(
                RouterTransaction.with(AreYouSureController())
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }

        return view
    }
}
