/*
 * Adapts a SovLog to ExportableLog by handing the output file straight to its exportLogs, and any
 * IOException passes through.
 */
package casa.keys.vault.model

import casa.keys.sovlogs.SovLog
import casa.keys.vault.data.ExportableLog
import java.io.File
import java.io.IOException

class ExportableSovLog(private val sovLog: SovLog): ExportableLog {
    @Throws(IOException::class)
    override fun exportLogs(outputFile: File) {
        sovLog.exportLogs(outputFile)
    }
}
