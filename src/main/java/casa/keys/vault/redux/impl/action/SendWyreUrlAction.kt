/*
 * Carries a url, and success starts null, is reassignable and counts in equality.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class SendWyreUrlAction(val url: String, var success: Boolean? = null) : Action()
