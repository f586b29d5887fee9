/*
 * Passes respObj, cast to Any, straight to onSuccess.
 */
package casa.keys.vault.data

internal suspend fun notifyForceIngestSuccess(onSuccess: (Any) -> Unit, respObj: Any?) = onSuccess(respObj as Any)
