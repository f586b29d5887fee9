/*
 * Plain Action without payload, outside the VaultAuthenticatedAction hierarchy.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class SendWyreAccountAction: Action()
