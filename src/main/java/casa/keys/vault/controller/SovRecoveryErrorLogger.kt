/*
 * Logs an exception, with its message, through SettingsView's shared logger.
 */
package casa.keys.vault.controller

internal object SovRecoveryErrorLogger : (Exception) -> Unit {

    override fun invoke(it: Exception) = SettingsView.logger.error(it.message, it)
}
