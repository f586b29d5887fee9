package casa.keys.vault.activity

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import casa.keys.vault.ui.components.util.CasaLoadingSpinner

/**
 * Content of the loading dialog. The box scope comes from the screen's Box so the spinner can be
 * aligned within it.
 */
internal class LoadingSpinnerContent(private val boxScope: BoxScope) :
    Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 11 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                // Key 820951353 is the same key the screen passes to composableLambda for this
                // content.
                traceEventStart(
                    820951353,
                    changed,
                    -1,
                    "casa.keys.vault.activity.MainActivity.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:241)"
                )
            }

            // The spinner is centred in the box.
            CasaLoadingSpinner(
                with(boxScope) {
                    Modifier.align(Alignment.Center)
                },
                composer,
                0,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }

    }
}
