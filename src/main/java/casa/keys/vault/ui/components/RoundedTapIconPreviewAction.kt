/*
 * A shared no-argument action whose invocation has no effect.
 */
package casa.keys.vault.ui.components

object RoundedTapIconPreviewAction : () -> Unit {
    override fun invoke() {}
}
