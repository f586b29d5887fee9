/*
 * Loads the SendWyre account and keeps the result's first component, which may be null.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.sendwyre.SendWyreAccount

suspend fun KeysetDataLoadReducer.fetchSendWyreAccount(): SendWyreAccount? =
    sendWyreApiClient.getAccount().first
