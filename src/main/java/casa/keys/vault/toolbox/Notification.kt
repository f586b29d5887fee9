/*
 * Pairs an optional payload of any type with a required event name.
 */
package casa.keys.vault.toolbox

data class Notification<T>(
    var data: T? = null,
    var eventName: String
)
