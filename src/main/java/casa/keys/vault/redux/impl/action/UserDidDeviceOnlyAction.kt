/*
 * Holds a flag and a value that defaults to true, with no custom toString.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

open class UserDidDeviceOnlyAction(
		val flag: String,
		val value: Any = true
) : Action()
