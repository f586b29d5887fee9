/*
 * Shows a fixed list of text rows in a RecyclerView and reports taps with each row's tag object.
 * Binding stores the pair's second element as the row view's tag. The click listener, set once per
 * holder, reads that tag back, so a recycled holder reports the row it currently shows.
 */
package casa.keys.vault.toolbox

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R

/**
 * Adapts a list of tuples, (title, clickableTag), to a RecyclerView.  Each cell can be clicked,
 * and onClick will be called with the associated tag object.
 */
class SimpleRVAdapter(
    private val dataSource: List<Pair<String, Any>>,
    val layoutResId: Int,
    val onClick: (Any) -> Unit
) : RecyclerView.Adapter<SimpleRVAdapter.SimpleViewHolder>() {

    class SimpleViewHolder(
        itemView: View,
        onClick: (Any) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        init {
            // The tag is read at click time rather than captured here. v.tag!! throws if a row is
            // clicked before onBindViewHolder has set its tag.
            itemView.setOnClickListener { v: View -> onClick(v.tag!!) }
        }

        var textView: TextView = itemView.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater
        return SimpleViewHolder(
            inflater.inflate(layoutResId, parent, false),
            onClick
        )
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        holder.textView.text = dataSource[position].first
        holder.itemView.tag = dataSource[position].second
    }

    override fun getItemCount() = dataSource.size
}
