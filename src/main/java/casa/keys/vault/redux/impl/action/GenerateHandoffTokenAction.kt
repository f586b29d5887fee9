/*
 * Plain class, so compared by identity; handoffToken starts null and is mutable.
 */
package casa.keys.vault.redux.impl.action

internal class GenerateHandoffTokenAction(
    var handoffToken: String? = null,
) : VaultAuthenticatedAction()
