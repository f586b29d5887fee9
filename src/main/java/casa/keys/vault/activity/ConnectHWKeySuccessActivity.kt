/*
 * Shows a confirmation screen once a hardware key has been connected. The screen fills a template
 * string with the title that locationTypeToTitle maps the intent's location type to. Both the
 * primary button and the back key restart to the home activity.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.locationTypeToTitle
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToHomeActivity
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class ConnectHWKeySuccessActivity: BaseActivity() {

    companion object : LoggerCompanion(ConnectHWKeySuccessActivity::class) {

        fun intent(context: Context, locationType: String) =
            context.intentFor<ConnectHWKeySuccessActivity>(
                "location_type" to locationType)

    }

    val locationType by lazy {
        // The extra is required: if it is missing, the cast to non-null String throws when this is
        // first read, and onCreate reads it immediately.
        intent.extras?.get("location_type") as String
    }

    val text by lazy {
        find<TextView>(R.id.text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_hw_key_success)
        setStatusBarColor(R.color.purple)

        text.text = getString(
            R.string.successfully_connected_key_template,
            getString(locationTypeToTitle(locationType))
        )

        onClick(casa.keymaster.R.id.btn_primary) { done() }
    }

    /**
     * Back does not pop this screen to return to the wizard; it goes through done() like the
     * primary button.
     */
    override fun onBackPressed() {
        done()
    }

    private fun done() = restartToHomeActivity()

}
