package casa.keys.vault.ui.components.transactions

import android.content.Context
import casa.keys.vault.ui.components.util.getActivity
import org.jetbrains.anko.browse

private class OpenSupportArticleAction(private val currentContext: Context) : () -> Unit {
    override fun invoke() {
        // If the context has no activity, the safe call skips opening the page.
        currentContext.getActivity()?.browse("https://support.vendor.example/hc/en-us/articles/4405982348685")
    }
}
