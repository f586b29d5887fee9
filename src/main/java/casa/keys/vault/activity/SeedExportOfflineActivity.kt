/*
 * Shows the offline-preparation step of the seed export wizard, before the password check. Go back
 * closes this screen. Continue opens SeedExportConfirmPasswordActivity with the same device id, so
 * deviceId is only read at that moment.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SeedExportOfflineActivity : HorizontalTransitionActivity() {

    val deviceId: String by lazy {
        intent.extras?.get("device_id") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seed_export_offline)
        setupForDarkBackgroundWizard()
        onClick(casa.keymaster.R.id.btn_go_back) {
            finish()
        }

        onClick(casa.keymaster.R.id.btn_continue) {
            // A missing "device_id" extra throws here, on first access.
            horizStartActivity(SeedExportConfirmPasswordActivity.intent(this@SeedExportOfflineActivity, deviceId))

        }
    }

    companion object {

        val logger: Logger = LoggerFactory.getLogger(SeedExportOfflineActivity::class.java)

        /**
         * Sets the "device_id" extra that deviceId casts to String.
         */
        fun intent(ctx: Context, deviceId : String) =
                Intent(ctx, SeedExportOfflineActivity::class.java).apply {
                    putExtra("device_id", deviceId)
                }
    }
}
