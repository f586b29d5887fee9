/*
 * Runs, as a poller, a step that waits 5 ms and then synchronously dispatches a new device-group
 * update action. It logs the action's state after dispatch.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.Repository
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction

import kotlinx.coroutines.delay

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DevicesPoller(val repository: Repository) : Poller(5) {

    override var logger: Logger = LoggerFactory.getLogger(DevicesPoller::class.java)

    override suspend fun pollAction() {
        logger.debug("delaying: ${5}ms ")
        delay(5)
        val temp = UpdateDeviceGroupsAction()
        // If no Dispatcher instance exists, nothing is dispatched and the action's initial state
        // is logged.
        Dispatcher.instance?.dispatchSync(temp)
        logger.debug("action state: ${temp.state}")
    }
}
