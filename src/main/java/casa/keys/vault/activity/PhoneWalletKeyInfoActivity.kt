/*
 * Shows an information screen for setting up a phone key in a given device group. The group id
 * arrives as an intent extra built by intent() in the companion. It is passed on when the continue
 * button launches MobileSetupActivity for a result, and when that result comes back this screen
 * hands the result code to its own caller and closes.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.openHelpScreen
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class PhoneWalletKeyInfoActivity : HorizontalTransitionActivity() {

    /**
     * Read on first access from the extra that intent() stores under the same key.
     */
    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_key_info)
        setupActionBarArrowOnlyNoTitle()

        find<Button>(casa.keymaster.R.id.btn_continue).setOnClickListener { horizStartActivityForResult(MobileSetupActivity.intent(this, deviceGroupId), REQUEST_SETUP) }

        find<View>(R.id.need_help).setOnClickListener { openHelpScreen() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the setup request is forwarded, and its data intent is not passed on.
        if (requestCode == REQUEST_SETUP) {
            setResult(resultCode)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    companion object {
        private const val REQUEST_SETUP = 1012

        fun intent(context: Context, deviceGroupId: String): Intent =
                context.intentFor<PhoneWalletKeyInfoActivity>("device_group_id" to deviceGroupId)
    }
}
