/*
 * Declares three controller hooks, each an empty default that implementers may override.
 */
package casa.keys.vault

interface AppController {

    fun invalidateAndRestart() {
    }

    fun showMaintenanceWindow() {
    }

    fun showLockdownStatusWindow() {
    }
}
