/*
 * Abstract base that adds nothing to Action, so its subclasses can be grouped by this type.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

abstract class VaultAuthenticatedAction : Action()
