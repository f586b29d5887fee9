/*
 * Registration fields; as a plain class, the default toString never prints the password.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class RegisterAccountAction(
    val name: String?,
    val email: String,
    val password: String,
    val hcaptchaToken: String
) : Action()
