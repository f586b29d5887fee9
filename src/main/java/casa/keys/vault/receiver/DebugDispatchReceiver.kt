/*
 * Broadcast receiver that only logs each received intent in readable form and does nothing else;
 * its companion object supplies the logger.
 */
package casa.keys.vault.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.util.toPrettyString

class DebugDispatchReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        logger.debug("onReceive: ${intent?.toPrettyString()}, do nothing")
    }

    companion object : LoggerCompanion(DebugDispatchReceiver::class) {
        fun register(context: Context) {
        }
    }
}
