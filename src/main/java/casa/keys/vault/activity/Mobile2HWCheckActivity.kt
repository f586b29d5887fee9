/*
 * A confirmation step in a mobile-to-hardware flow. It receives a DeviceGroup as a JSON extra and,
 * on continue, passes the same group to Mobile2HWConfirmActivity for a result. When that screen
 * returns OK, this one finishes with OK as well, so the whole chain closes back to its caller.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class Mobile2HWCheckActivity : HorizontalTransitionActivity() {

    companion object: LoggerCompanion(Mobile2HWCheckActivity::class) {

        /**
         * Callers should build the intent here so that the "device_group" extra this activity
         * reads is present.
         */
        fun intent(context: Context, deviceGroup: DeviceGroup): Intent {
            return AnkoInternals.createIntent(
                    context,
                    Mobile2HWCheckActivity::class.java,
                    arrayOf("device_group" to JsonParser.serialize(deviceGroup)))
        }
    }

    /**
     * The group is decoded on first use, which happens in the continue click after inject() has
     * run. If the extra is missing, the cast of null throws.
     */
    val deviceGroup: DeviceGroup by lazy {
        intent.getStringExtra("device_group")
                ?.let { parser.deserialize(it,DeviceGroup::class) as DeviceGroup } as DeviceGroup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_2hw_check)
        inject()
        setupActionBarArrowOnlyNoTitle()

        onClick(casa.keymaster.R.id.btn_continue) {
            horizStartActivityForResult(
                    Mobile2HWConfirmActivity.intent(this, deviceGroup),
                    REQUEST_CODE_DEFAULT)
        }
    }

    /**
     * Only an OK result for the default request closes this screen. Cancels and other codes go to
     * super, and the user stays here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK -> finishWithOK()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
