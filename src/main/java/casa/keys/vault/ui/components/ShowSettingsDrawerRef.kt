package casa.keys.vault.ui.components

import casa.keys.vault.activity.MainActivity
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to showSettingsDrawer on the given activity, usable as a no-argument lambda.
 */
internal class ShowSettingsDrawerRef(target: MainActivity) : FunctionReferenceImpl(
    0,
    target,
    MainActivity::class.java,
    "showSettingsDrawer",
    "showSettingsDrawer()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as MainActivity).showSettingsDrawer()
    }
}
