/*
 * Hands a stored response to a key-list callback, cast to List<Key>.
 */
package casa.keys.vault.data

import casa.keys.vault.model.Key

class KeysListDelivery(private val onSuccess:(List<Key>)->Unit, private val respObj:Any) {
    fun deliver() {
        onSuccess(respObj as List<Key>)
    }
}
