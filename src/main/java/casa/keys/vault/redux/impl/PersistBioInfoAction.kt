/*
 * Saves a user's bio info through the store's conditional safe-store persist, under a key built
 * from the user's id.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.User
import casa.keys.vault.model.sendwyre.SendWyreBioInfo

internal class PersistBioInfoAction(private val store: CasaReduxStore) : (User, SendWyreBioInfo) -> Unit {
    override fun invoke(user: User, bioInfo: SendWyreBioInfo) {
        store.conditionalSafeStorePersist(bioInfo, CasaReduxStore.keyForBioInfo(user.id))
    }
}
