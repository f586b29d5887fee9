/*
 * Starts a coroutine on the IO dispatcher that asks the reducer's SendWyre client for user limits
 * from the given bio details and dispatches them as a SendWyreLimitsChangeAction; exceptions are
 * logged rather than propagated, and the Job is returned to the caller.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.safeMessage
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SendWyreLimitsChangeAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchSendWyreLimits(
    reducer: KeysetDataLoadReducer,
    info: SendWyreBioInfo
): Job {
    return launch(Dispatchers.IO) {
        try {
            val (limits) = reducer.sendWyreApiClient.getUserLimits(
                info.firstName,
                info.lastName,
                info.email,
                info.addressStreet1,
                info.addressStreet2,
                info.addressCity,
                info.addressState,
                info.addressPostalCode,
                info.addressCountry,
                info.phone
            )

            // Dispatcher.instance is nullable, so when no dispatcher is set the fetched limits are
            // silently dropped.
            Dispatcher.instance?.dispatch(
                SendWyreLimitsChangeAction(limits)
            )
        } catch (e: Exception) {
            KeysetDataLoadReducer.logger.error(e.safeMessage, e)
        }
    }
}
