/*
 * Reports whether the Android device is locked by asking the system KeyguardManager.
 */
package casa.keys.vault.device

import android.app.KeyguardManager
import android.content.Context
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Machine

class AndroidMachine(private val context: Context) : Machine {
    private val keyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?

    override val isLocked get() = keyguardManager?.isDeviceLocked() ?:
            false.also { logger.error("keyguardManager was null") }

    companion object : LoggerCompanion(
            AndroidMachine::class)
}
