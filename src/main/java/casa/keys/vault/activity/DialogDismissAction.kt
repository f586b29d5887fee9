/*
 * Ignores dismiss requests, so the loading dialog leaves only once a user loads.
 */
package casa.keys.vault.activity

internal object DialogDismissAction : Function0<Unit> {
   override fun invoke() {
   }
}
