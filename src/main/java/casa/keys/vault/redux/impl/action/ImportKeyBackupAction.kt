/*
 * Forwards importStr and result to KeyBackupAction's import and res parameters.
 */
package casa.keys.vault.redux.impl.action

internal data class ImportKeyBackupAction(
    val importStr: String,
    var result: KeyBackupAction.Result? = null,
) : KeyBackupAction(importStr, result)
