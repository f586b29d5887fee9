/*
 * Sends the app to a fresh activity task for one of three screens. Each method builds a
 * restart-task intent for its screen, adds FLAG_ACTIVITY_SINGLE_TOP and starts it from the stored
 * context. invalidateAndRestart and showLockdownStatusWindow reset appState first, while
 * showMaintenanceWindow leaves it intact.
 */
package casa.keys.vault.toolbox

import android.content.Context
import android.content.Intent
import casa.keys.vault.AppController
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.ProductionDependencySupplier
import casa.keys.vault.activity.LockdownStatusActivity
import casa.keys.vault.activity.MaintenanceActivity
import casa.keys.vault.activity.SplashActivity

class AppControllerImpl(private val productionDependencySupplier: ProductionDependencySupplier, val context: Context) : AppController {
    override fun invalidateAndRestart() {
        logger.info("invalidateAndRestart")
        // The reset runs before the intent, so the splash screen starts from cleared state.
        productionDependencySupplier.appState.reset()
        // makeRestartActivityTask sets NEW_TASK and CLEAR_TASK, so the back stack is dropped and a
        // non-activity context can start the screen.
        val intent = Intent.makeRestartActivityTask(Intent(context, SplashActivity::class.java).component)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    override fun showMaintenanceWindow() {
        logger.info("showMaintenanceWindow")
        val intent = Intent.makeRestartActivityTask(Intent(context, MaintenanceActivity::class.java).component)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    override fun showLockdownStatusWindow() {
        logger.info("showLockdownStatusWindow")
        productionDependencySupplier.appState.reset()
        val intent = Intent.makeRestartActivityTask(Intent(context, LockdownStatusActivity::class.java).component)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    companion object : LoggerCompanion(AppControllerImpl::class)
}
