/*
 * Declares exporting logs into a given file, which may throw IOException.
 */
package casa.keys.vault.data

import java.io.File
import java.io.IOException

interface ExportableLog {
    @Throws(IOException::class)
    fun exportLogs(outputFile: File)
}
