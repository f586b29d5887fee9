/*
 * Shows the success screen inside MobileSetupActivity after a key is created. It inflates a
 * generic success layout and tints the top bar. It picks the title from isPayKey and hides the
 * message text. Its button hands control back to the host's clickSuccessContinue.
 */
package casa.keys.vault.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.view.AppButton

import com.bluelinelabs.conductor.Controller

class SuccessController : Controller() {
    /**
     * Read only in onCreateView, so set it before the view is created; false gives the mobile-key
     * title.
     */
    var isPayKey = false

    /**
     * The hard cast throws unless the host is MobileSetupActivity; the click listener's safe cast
     * instead does nothing if the activity is gone.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.activity_generic_success, container, false).apply {
                (activity as MobileSetupActivity).setTopBarColor(R.color.lilac)

                findViewById<TextView>(R.id.tv_success_title).text = context.getString(
                        if (isPayKey) R.string.creating_pay_key_success
                        else R.string.creating_mobile_key_success)

                findViewById<TextView>(R.id.tv_success_msg).visibility = View.GONE

                findViewById<AppButton>(R.id.btn_primary).apply {
                    text = context.getString(R.string.continue_caps)
                    setOnClickListener { (activity as? MobileSetupActivity)?.clickSuccessContinue() }
                }
            }
}
