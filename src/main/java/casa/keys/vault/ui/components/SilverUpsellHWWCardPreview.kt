package casa.keys.vault.ui.components

/**
 * Shared no-argument callback whose invocation has no effect.
 */
object SilverUpsellHWWCardPreview : () -> Unit {
  override fun invoke() {}
}
