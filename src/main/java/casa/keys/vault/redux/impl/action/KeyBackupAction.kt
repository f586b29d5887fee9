/*
 * Authenticated base action holding an import string and a writable Result, initially null.
 */
package casa.keys.vault.redux.impl.action

abstract class KeyBackupAction(
    val `import`: String,
    var res: Result? = null,
) : VaultAuthenticatedAction() {
    /**
     * Sealed, so a when can exhaustively cover Success and both Failure objects.
     */
    sealed class Result {
        data class Success(
            val numKeysImported: Int,
            val numKeysAlreadyPresent: Int,
        ) : Result()

        sealed class Failure : Result() {
            object WrongDeviceGroup : Failure()

            object NotCorrectFormat : Failure()
        }
    }
}
