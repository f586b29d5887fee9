/*
 * Forwards each result unchanged to onSuccess and does not cache it.
 */
package casa.keys.vault.data

class DeviceGroupsPassThrough(
    private val onSuccess: (Any) -> Unit,
) : ((Any) -> Unit) {
    override fun invoke(it: Any) {
        this.onSuccess(it)
    }
}
