/*
 * Maintenance screen whose secondary button rechecks server status and whose primary button opens
 * a help email. onCreate injects dependencies, sets the layout and wires both buttons. A status
 * check hides the retry button, then either restarts to the home screen on success or logs the
 * error and shows the button again.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import casa.keys.vault.AppController
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.util.inject
import casa.keys.vault.util.restartToHomeActivity
import casa.keys.vault.util.sendHelpEmail
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MaintenanceActivity : BaseActivity() {

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var appController: AppController

    /**
     * Looked up lazily on first use, so it is only valid after setContentView; this id comes from
     * casa.keymaster.R.
     */
    val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }
    val btnSecondary: Button by lazy { findViewById<Button>(R.id.btn_secondary) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before checkStatus, which reads the lateinit repository.
        inject()

        setContentView(R.layout.activity_maintenance)

        btnSecondary.setOnClickListener {
            checkStatus()
        }
        btnPrimary.setOnClickListener {
            sendHelpEmail(null)
        }
    }

    private fun checkStatus() {
        // Hidden while the status request is running, so it cannot be pressed again until the
        // request completes.
        btnSecondary.visibility = View.INVISIBLE
        repository.getServerStatus({
            btnSecondary.visibility = View.VISIBLE
            restartToHomeActivity()
        }) {
            logger.error(it.message, it)
            btnSecondary.visibility = View.VISIBLE
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(MaintenanceActivity::class.java)
    }
}
