/*
 * Exports recent transaction history as a CSV file. Inside withApiToken the reducer fetches
 * transactions for a date range ending now and rejects an empty result. It records the output path
 * on the action and returns the unchanged state. The follow-up WriteFileAction carries the
 * directory, the full file path and the CSV text.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.RetrieveYearlyTransactionsAction
import casa.keys.vault.redux.impl.action.WriteFileAction
import casa.keys.vault.toolbox.firstDayOfPreviousYear
import casa.keys.vault.toolbox.withApiToken
import org.joda.time.DateTime

class TransactionHistoryExportReducer(
    val vaultApiClient: VaultApiClient,
    val txHistoryPath: String
) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is RetrieveYearlyTransactionsAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ) = withApiToken(reduxState) {
        if (action !is RetrieveYearlyTransactionsAction || reduxState !is CasaReduxState)
            throw IllegalStateException("could not handle $action with $reduxState")

        // The range ends at this moment and starts at whatever firstDayOfPreviousYear derives from
        // it.
        val thisYear = DateTime()
        val firstDayOfPreviousYear = thisYear.firstDayOfPreviousYear()
        val (csvHistory, _) = vaultApiClient.getTransactionsForDates(firstDayOfPreviousYear, thisYear)
        if(csvHistory.isEmpty()) throw IllegalStateException("empty tx history export")

        // The path is stored on the action so the dispatcher can learn where the file goes, and it
        // must match the path passed to WriteFileAction below.
        action.outFilePath = "$txHistoryPath/Casa_Transaction_History.csv"

        reduxState to WriteFileAction(txHistoryPath,
            "$txHistoryPath/Casa_Transaction_History.csv", csvHistory)
    }
}
