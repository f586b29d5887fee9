/*
 * Password-carrying data class whose toString override masks the password so it stays out of logs.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class SeedExportConfirmPWAction(val password: String) : Action() {
    override fun toString(): String = "SeedExportConfirmPWAction(password=***)"
}
