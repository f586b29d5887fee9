/*
 * User action whose key comes from newAccountKey for a device group id.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.newAccountKey

data class AccountNoLongerNewAction(val deviceGroupId: String) : UserDidAction(newAccountKey(deviceGroupId))
