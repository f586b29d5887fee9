/*
 * Shows a confirmation screen inside MobileSetupActivity for a user who continues without a
 * backup. It paints that activity's top bar black on creation. The close and go-back buttons pop
 * this controller off the router, and another button opens the backup explanation activity.
 * Confirming ends the whole host activity with RESULT_OK.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import casa.keys.vault.R
import com.bluelinelabs.conductor.Controller
import org.jetbrains.anko.startActivity

class AreYouSureController : Controller() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_confirm_no_backup, container, false)
        (activity as MobileSetupActivity).setTopBarColor(R.color.black)
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            router.popCurrentController()
        }
        view.findViewById<View>(R.id.btn_how_it_works).setOnClickListener {
            activity?.startActivity<HowItWorksBackupActivity>()
        }
        view.findViewById<View>(R.id.btn_i_understand).setOnClickListener {
            // This finishes the host activity itself, not just this controller, so whoever started
            // it receives RESULT_OK.
            activity?.let {
                it.setResult(Activity.RESULT_OK)
                it.finish()
            }
        }
        view.findViewById<View>(casa.keymaster.R.id.btn_go_back).setOnClickListener {
            router.popCurrentController()
        }

        return view
    }
}
