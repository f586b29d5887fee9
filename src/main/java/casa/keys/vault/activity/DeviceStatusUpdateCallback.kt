/*
 * Appends the signing history built from fetched signatures to the status list and installs a
 * fresh adapter; DeviceStatusActivity creates one for each fetch and runs it on the UI thread.
 */
package casa.keys.vault.activity

import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R
import casa.keys.vault.model.CasaTx
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder

internal class DeviceStatusUpdateCallback(
        private val items: MutableList<Any>,
        private val activity: DeviceStatusActivity,
        private val builder: RendererBuilder<Any>
) : (List<CasaTx.Transaction.Signature>) -> Unit {

    override operator fun invoke(sigs: List<CasaTx.Transaction.Signature>) {
        // The items list is the same one updateUI built, so history rows follow the signing
        // history header.
        items.addAll(activity.logic.history(sigs))
        val adapter = RVRendererAdapter(builder,
                ListAdapteeCollection(items))
        activity.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }
}
