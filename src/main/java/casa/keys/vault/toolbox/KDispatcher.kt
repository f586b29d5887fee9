package casa.keys.vault.toolbox

import java.util.TreeMap

/**
 * One map pair for the whole process, shared by every caller without synchronization.
 */
object KDispatcher : IDispatcher {
    override val subscribers = TreeMap<String, ArrayList<(Notification<Any>) -> Unit>>()
    override val priorityListeners = TreeMap<(Notification<Any>) -> Unit, Int>()
}
