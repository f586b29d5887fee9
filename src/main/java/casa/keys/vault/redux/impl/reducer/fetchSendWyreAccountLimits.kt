/*
 * Loads the SendWyre ACH limits and keeps the result's first component, which may be null.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.sendwyre.SendWyreAccountLimits

suspend fun KeysetDataLoadReducer.fetchSendWyreAccountLimits(): SendWyreAccountLimits? =
    sendWyreApiClient.getAchLimits().first
