/*
 * A no-op dialog callback: invoking it with the DialogInterface performs no action at all.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object DebitCardQuoteDismiss : Lambda<Unit>(1), Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {}
}
