/*
 * Authenticated action whose output file path is mutable and defaults to null.
 */
package casa.keys.vault.redux.impl.action

class RetrieveYearlyTransactionsAction(var outFilePath: String? = null) : VaultAuthenticatedAction()
