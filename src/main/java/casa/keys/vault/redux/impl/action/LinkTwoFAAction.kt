/*
 * Authenticated action whose otpCode can be null or set after construction.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.OTPCode

data class LinkTwoFAAction(
    var otpCode: OTPCode? = null
) : VaultAuthenticatedAction()
