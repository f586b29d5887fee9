/*
 * Always answers false, without suspending or reading any state.
 */
package casa.keys.vault.logic

internal class MobileSignDisabled {
    suspend operator fun invoke(): Boolean {
        return false
    }
}
