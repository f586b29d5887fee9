/*
 * An action with no fields, so only its type carries meaning.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class DeleteAccountAction : Action()
