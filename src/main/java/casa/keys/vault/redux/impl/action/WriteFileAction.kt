/*
 * Holds three strings: an export directory, an output file path and the output content.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class WriteFileAction(
		val exportDir: String,
		val outFilePath: String,
		val outContent: String
) : Action()
