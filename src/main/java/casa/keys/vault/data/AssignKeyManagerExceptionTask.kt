/*
 * Stores an exception and passes it to onFailure when run.
 */
package casa.keys.vault.data

class AssignKeyManagerExceptionTask(
    private val onFailure: (e: Exception) -> Unit,
    private val e: Exception,
) {
    fun run() {
        onFailure(e)
    }
}
