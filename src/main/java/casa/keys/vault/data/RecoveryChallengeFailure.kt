/*
 * Holds an exception and hands it to onFailure when run is called.
 */
package casa.keys.vault.data

class RecoveryChallengeFailure(private val onFailure: (result: Exception) -> Unit, private val e: Exception) {

    fun run() {
        onFailure(e)
    }

}
