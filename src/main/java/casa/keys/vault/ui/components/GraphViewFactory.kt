package casa.keys.vault.ui.components

import android.content.Context
import casa.keys.vault.view.GraphView
import kotlin.jvm.internal.Lambda

/**
 * Creates the [GraphView] that the Buy tab hosts inside Compose.
 */
internal object GraphViewFactory : Lambda<GraphView>(1), Function1<Context, GraphView> {
    /**
     * A new GraphView is built on each call, using the hosting context.
     */
    override fun invoke(context: Context): GraphView = GraphView(context)
}
