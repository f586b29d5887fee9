/*
 * Predicate that is true only for DeviceStatusLogic's HealthCheck action.
 */
package casa.keys.vault.activity

import casa.keys.vault.logic.DeviceStatusLogic

internal object IsHealthCheckAction : Function1<Any, Boolean> {
    override fun invoke(it: Any): Boolean = it == DeviceStatusLogic.Action.HealthCheck
}
