/*
 * Writes a diagnostic snapshot to the settings logger when logging is turned on: a fixed build
 * string, OS and device fields from Build, screen metrics, every repository key, the lock-screen
 * flag, keyguard state and biometric availability. It is a suspend extension on SettingsView that
 * uses the view's repository and the shared SettingsView.logger, and reads system services from
 * the activity passed in.
 */
package casa.keys.vault.controller

import android.os.Build
import androidx.biometric.BiometricManager
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.safeMessage
import casa.keys.vault.ui.logScreenMetrics
import org.jetbrains.anko.keyguardManager

suspend fun SettingsView.turnOnLogging(activity: BaseActivity) {
    val logger = SettingsView.logger
    logger.info("Logging turned on")
    logger.info("Acme App Build: 4.0.1 - 1319 - 2cb2b2bd81e989438c6840c260277031c02f7223")
    logger.info("OS:"+ Build.VERSION.RELEASE)
    logger.info("SDK-INT:"+ Build.VERSION.SDK_INT)
    logger.info("BASE_OS:"+ Build.VERSION.BASE_OS)
    logger.info("INCREMENTAL:"+ Build.VERSION.INCREMENTAL)
    logger.info("RELEASE:"+ Build.VERSION.RELEASE)
    logger.info("CODENAME:"+ Build.VERSION.CODENAME)
    logger.info("MANUFACTURER:"+ Build.MANUFACTURER)
    logger.info("PRODUCT:"+ Build.PRODUCT)
    logger.info("BOARD:"+ Build.BOARD)
    logger.info("BRAND:"+ Build.BRAND)
    logger.info("DEVICE:"+ Build.DEVICE)

    logScreenMetrics(activity, logger)

    repository.keyset().forEach {
        logger.info("repository entry: $it")
    }

    logger.info("enable_lock_screen: ${repository.getBoolean("enable_lock_screen")}")

    // run makes the KeyguardManager the receiver, so its four lock and security flags are read
    // directly.
    activity.keyguardManager.run {
        logger.info("isDeviceLocked:" + isDeviceLocked)
        logger.info("isDeviceSecure:" + isDeviceSecure)
        logger.info("isKeyguardLocked:" + isKeyguardLocked)
        logger.info("isKeyguardSecure:" + isKeyguardSecure)
    }

    // Only the biometric probe is guarded, so an exception there is logged with its stack trace
    // and does not escape the call.
    try {
        BiometricManager.from(activity).run {
            // A result other than these four codes matches no branch and logs nothing.
            when (canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> logger.info("Biometric: App can authenticate using biometrics.")
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> logger.info("Biometric: Biometric features are currently unavailable.")
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> logger.info("Biometric: none enrolled")
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> logger.info("Biometric: No biometric features available on this device.")
            }
        }

    } catch (ex: Exception) {
        logger.error(ex.safeMessage, ex)
    }
}
