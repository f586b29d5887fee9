/*
 * Logs an exception's message and stack trace through DeviceStatusActivity's logger.
 */
package casa.keys.vault.activity

internal object UpdateUiErrorLogger : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        DeviceStatusActivity.logger.error(e.message, e)
    }
}
