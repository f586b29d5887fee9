/*
 * A singleton dispatcher that holds the subscriber map and a priority map. Lambdas have no natural
 * order, so the priority map sorts callbacks by a sequence number each one gets when first
 * compared.
 */
package casa.keys.vault.toolbox

import java.util.TreeMap
import java.util.WeakHashMap

object KDispatcher : IDispatcher {
    override val subscribers = TreeMap<String, ArrayList<(Notification<Any>) -> Unit>>()
    private val listenerIds = WeakHashMap<Any, Long>()
    private var nextListenerId = 0L

    /**
     * Synchronized so that two threads comparing new callbacks cannot be given the same id.
     */
    @Synchronized
    private fun listenerOrder(listener: Any): Long = listenerIds.getOrPut(listener) { nextListenerId++ }

    override val priorityListeners = TreeMap<(Notification<Any>) -> Unit, Int>(
        Comparator { a, b -> listenerOrder(a).compareTo(listenerOrder(b)) }
    )
}
