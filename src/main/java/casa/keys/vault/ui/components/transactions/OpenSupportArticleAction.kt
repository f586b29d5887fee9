/*
 * Opens a fixed support article in the browser from the activity behind the given context.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context

import casa.keys.vault.ui.components.util.getActivity

import org.jetbrains.anko.browse

internal class OpenSupportArticleAction(
    private val currentContext: Context
) : () -> Unit {
    override fun invoke() {
        // If no activity can be found from the context, the call is skipped and nothing opens.
        currentContext.getActivity()?.browse(
            url = "https://support.wallet-vendor.example/hc/en-us/articles/4405982348685"
        )
    }
}
