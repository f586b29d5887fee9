/*
 * Keeps a comma-joined set of device ids in the repository under "device_compromise_queue" and
 * reports each one to vault as compromised. reduce first adds the action's device id to that
 * stored set. It then reads the set back and sends one request per id through
 * markDeviceCompromised. The stored set is cleared only when every request succeeds, so ids left
 * after a failure are sent again on the next such action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.safeMessage
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.util.appState

class MarkQueuedCompromisedDevicesReducer(
    private val vaultApiClient: VaultApiClient,
    private val repository: Repository
) : VaultAuthCallReducer() {

  companion object : LoggerCompanion(MarkQueuedCompromisedDevicesReducer::class) {
    const val FAILED_TO_MARK_DEVICE_ERROR = "failed to mark device as compromised"
    const val DELIMITER = ","
  }

  /**
   * Matches only MarkQueuedDevicesCompromisedAction, and only when the base class also accepts the
   * action and state.
   */
  override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
    return super.reduces(action, reduxState) && action is MarkQueuedDevicesCompromisedAction

  }

  override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
    if(action !is MarkQueuedDevicesCompromisedAction || reduxState !is CasaReduxState) {
      Reducer.throwIllegalStateException( action, reduxState )
    }
    return withApiToken(reduxState) {
      // A null or empty device id adds nothing, so the action then only retries ids that are
      // already queued.
      action.deviceId?.takeIf { it.isNotEmpty() }?.let { queueMarkCompromised(it) }
      val queuedDevices = getQueuedDeviceList()
      logger.debug("device ids to mark compromised ${queuedDevices.joinToString(DELIMITER)}")

      // With nothing queued, no request is made and no follow-up action is returned.
      if(queuedDevices.isEmpty()) {
        return@withApiToken reduxState to null
      }

      // stop calling vault after the first failure, the queue is kept for a later retry
      var result = true;
      queuedDevices.forEach {
        // The && short-circuits: with queue a,b,c and b failing, c is never sent, and because the
        // queue is kept, a is sent again next time.
        result = result && markDeviceCompromised(it)
      }

      if(result) {
        repository.remove("device_compromise_queue")
      }

      // KeysetGroupsUpdatedAction follows whether or not every device was marked.
      reduxState to KeysetGroupsUpdatedAction()
    }
  }

  internal suspend fun markDeviceCompromised(deviceId: String): Boolean {
      logger.debug("marking $deviceId compromised")
      // When no dispatcher or app state is available, the device is treated as online and the
      // request is attempted.
      val isInternetConnected = Dispatcher.instance?.appState?.internetConnected ?: true
      return if(!isInternetConnected) false
      else try {
        val device = DeviceGroup.Device(
            id = deviceId,
            locationType = "a",
            active = false
        )
        val response = vaultApiClient.putDeviceCompromised(device)
        // Any status of 300 or above counts as failure; the throw is caught below, so each failure
        // path returns false instead of propagating.
        if( response.second.responseCode >= 300) {
          throw IllegalStateException(FAILED_TO_MARK_DEVICE_ERROR)
        }
        logger.info("successfully marked device($deviceId) as compromised")
        true
      } catch (e: Exception) {
        logger.error(e.safeMessage, e)
        false
      }
  }

  internal fun getQueuedDeviceList(): MutableSet<String> {
    // Turning the list into a set drops duplicate ids, so queueing the same device twice stores it
    // once.
    return (repository.getString("device_compromise_queue")?.split(DELIMITER) ?: listOf<String>())
        .toMutableSet()
  }

  internal fun queueMarkCompromised(deviceId: String) {
    val idSet = getQueuedDeviceList()
    idSet.add(deviceId)
    // Each call reads, extends and rewrites the whole stored string.
    repository.save("device_compromise_queue", idSet.toList().joinToString(DELIMITER))
  }
}
