/*
 * Performs file writes for two actions. WriteFileAction writes a string to a path. WriteLogsAction
 * exports a log to one file and then copies that file to a second path. Both create the export
 * directory first and return the state unchanged, with no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.WriteFileAction
import casa.keys.vault.redux.impl.action.WriteLogsAction
import casa.keys.vault.util.logger
import java.io.File
import java.nio.charset.Charset

class WriteFileReducer : Reducer() {
    /**
     * Unlike reduce, this ignores the state, so a non-Casa state is still claimed and then fails
     * in reduce.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is WriteFileAction || action is WriteLogsAction
    }

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> {
        if (reduxState !is CasaReduxState) {
            throw IllegalStateException(
                "could not handle " +
                    "$action with $reduxState"
            )
        }
        if (action is WriteFileAction) {
            // mkdirs returns false when the directory already exists, and that result is ignored.
            File(action.exportDir).mkdirs()
            val outFile = File(action.outFilePath).apply {
                // writeText replaces any existing content of the file.
                writeText(action.outContent, charset = Charset.defaultCharset())
            }
            logger.debug("wrote to ${outFile.absolutePath}")
            return reduxState to null
        } else if (action is WriteLogsAction) {
            File(action.exportDir).mkdirs()
            val outputFile = File(action.exportFilePath)
            action.log.exportLogs(outputFile)
            logger.info("successfully exported logs")
            logger.debug("outputFile size: ${outputFile.length()}")
            File(action.exportZipFilePath).also {
                logger.debug("copying to export file: ${it.canonicalPath}")
                // copyTo does not overwrite by default, so an existing file at exportZipFilePath
                // makes it throw FileAlreadyExistsException.
                outputFile.copyTo(it)
            }

            return reduxState to null
        } else {
            throw IllegalStateException(
                "could not handle " +
                    "$action with $reduxState"
            )
        }
    }
}
