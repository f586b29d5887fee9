/*
 * Declares dispatcher state: topic-keyed lists of notification callbacks, and callbacks mapped to
 * integer priorities.
 */
package casa.keys.vault.toolbox

import java.util.TreeMap

interface IDispatcher {
    val subscribers: TreeMap<String, ArrayList<(Notification<Any>) -> Unit>>
    val priorityListeners: TreeMap<(Notification<Any>) -> Unit, Int>
}
