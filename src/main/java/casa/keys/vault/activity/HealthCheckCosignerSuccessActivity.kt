/*
 * Shows a generic success screen after a health-check request has gone to a cosigner, with the
 * cosigner's email in the title. The companion intent() writes the same extra keys that the lazy
 * fields read, so callers should build the intent through it. When a name is supplied, the primary
 * button text names that user. The continue button calls finishWithCanceled.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.onClick
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class HealthCheckCosignerSuccessActivity : BaseActivity() {
    /**
     * The cast is non-null, so a missing email extra throws when onCreate first reads this value.
     */
    val email by lazy { intent.extras?.get("signing_user_email") as String }
    val name by lazy { intent.extras?.get("name") as String? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_success)
        setStatusBarColor(R.color.lilac)
        find<TextView>(R.id.tv_success_title).text = getString(R.string.health_check_req_sent, email)

        // With no name, the primary button keeps whatever text the layout gives it.
        name?.let {
            find<TextView>(casa.keymaster.R.id.btn_primary).text = getString(R.string.view_user_key, it)
        }
        this.onClick(casa.keymaster.R.id.btn_continue) {
            finishWithCanceled()
        }
    }

    companion object : LoggerCompanion(HealthCheckCosignerSuccessActivity::class) {
        fun intent(context: Context, cosignerEmail: String, cosignerName: String?): Intent {
            return context.intentFor<HealthCheckCosignerSuccessActivity>(
                "signing_user_email" to cosignerEmail,
                "name" to cosignerName
            )
        }
    }
}
