/*
 * Plain action carrying the export directory, the export file and zip paths, and the log to write.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.data.ExportableLog
import casa.keys.vault.redux.Action

data class WriteLogsAction(
    val exportDir: String,
    val exportFilePath: String,
    val exportZipFilePath: String,
    val log: ExportableLog,
) : Action()
