package casa.keys.vault.ui.components

import kotlin.jvm.internal.Lambda

/**
 * No-op click callback for the graph button preview.
 */
internal object GraphButtonPreviewAction : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Does nothing, so the preview can show the button without any side effect.
     */
    override fun invoke() {}
}
