/*
 * Saves a user's debit card info through the store's conditional safe-store persist, under a key
 * built from the user's id.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.User
import casa.keys.vault.model.sendwyre.DebitCardInfo

internal class PersistDebitCardInfo(private val store: CasaReduxStore) : (User, DebitCardInfo) -> Unit {
    override fun invoke(user: User, objToSave: DebitCardInfo) {
        store.conditionalSafeStorePersist(objToSave, CasaReduxStore.keyForDebitCardInfo(user.id))
    }
}
