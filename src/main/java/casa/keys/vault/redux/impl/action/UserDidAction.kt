/*
 * Records a named flag with an arbitrary value, which defaults to true, as a plain Action.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

open class UserDidAction(
		val flag: String,
		val value: Any = true
) : Action() {
	
	/**
	 * Written out by hand because a non-data class gets no generated toString.
	 */
	override fun toString(): String {
		return "UserDidAction(flag=$flag, value=$value)"
	}
	
}
