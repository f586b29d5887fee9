/*
 * Writes a diagnostic dump through SettingsController's logger. It logs a fixed build line, OS and
 * hardware fields from Build, screen metrics, every repository key entry, the lock-screen setting,
 * keyguard state and biometric availability. Only the biometric check is wrapped in try/catch, so
 * an exception there is logged as an error after the other entries are written.
 */
package casa.keys.vault.controller

import android.os.Build
import androidx.biometric.BiometricManager
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.safeMessage
import casa.keys.vault.ui.logScreenMetrics
import org.jetbrains.anko.keyguardManager
import org.slf4j.Logger

/**
 * Logs build, device, repository and lock screen details once logging is turned on.
 */
internal fun turnOnLogging(activity: BaseActivity, controller: SettingsController) {
    // Local extension, so every entry below is logged at info level through one call.
    fun Logger.logIt(message: String) {
        info(message)
    }

    val logger = SettingsController.logger
    logger.logIt("Logging turned on")
    logger.logIt("Harbor App Build: 3.14.8 - 1236 - 7bf607d1adae5e14020c4b2d98a22a71836b29ec")
    logger.logIt("OS:${Build.VERSION.RELEASE}")
    logger.logIt("SDK-INT:${Build.VERSION.SDK_INT}")
    logger.logIt("BASE_OS:${Build.VERSION.BASE_OS}")
    logger.logIt("INCREMENTAL:${Build.VERSION.INCREMENTAL}")
    logger.logIt("RELEASE:${Build.VERSION.RELEASE}")
    logger.logIt("CODENAME:${Build.VERSION.CODENAME}")
    logger.logIt("MANUFACTURER:${Build.MANUFACTURER}")
    logger.logIt("PRODUCT:${Build.PRODUCT}")
    logger.logIt("BOARD:${Build.BOARD}")
    logger.logIt("BRAND:${Build.BRAND}")
    logger.logIt("DEVICE:${Build.DEVICE}")
    logScreenMetrics(activity, logger)
    // Each entry that keyset() returns is logged on its own line. Only enable_lock_screen has its
    // value read, on the next statement.
    controller.repository.keyset().forEach {
        logger.logIt("repository entry: $it")
    }
    logger.logIt("enable_lock_screen: ${controller.repository.getBoolean("enable_lock_screen")}")
    // Reads the keyguard flags from the activity's KeyguardManager, reached through the Anko
    // extension.
    with(activity.keyguardManager) {
        logger.logIt("isDeviceLocked:$isDeviceLocked")
        logger.logIt("isDeviceSecure:$isDeviceSecure")
        logger.logIt("isKeyguardLocked:$isKeyguardLocked")
        logger.logIt("isKeyguardSecure:$isKeyguardSecure")
    }
    try {
        with (BiometricManager.from(activity)) {
            // The when has no else, so any other result code produces no log line.
            when (canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS ->
                    logger.logIt("Biometric: App can authenticate using biometrics.")
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                    logger.logIt("Biometric: No biometric features available on this device.")
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                    logger.logIt("Biometric: Biometric features are currently unavailable.")
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                    logger.logIt("Biometric: none enrolled")
            }
        }
    } catch (e: Exception) {
        // The error is logged together with the exception, and its text comes from safeMessage.
        logger.error(e.safeMessage, e)
    }
}
