/*
 * Holds a package name and a mutable plaidLinkToken slot that starts as null and can be set later.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class CreatePlaidLinkAction(
    val packageName: String,
    var plaidLinkToken : String? = null
): Action()
