package casa.keys.vault.data

import casa.keys.vault.model.ApplicationStatus

typealias ServerStatusSuccess = (ApplicationStatus) -> Unit

// hands the deserialized server status to the success callback
internal fun deliverServerStatus(onSuccess: ServerStatusSuccess, respObj: Any?) {
  // The cast throws if respObj is null or any other type.
  onSuccess(respObj as ApplicationStatus)
}
