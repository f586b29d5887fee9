/*
 * Holds the views of one address row, looked up once when the holder is created so binding can set
 * them directly; the checkmark is found through a different package's R class than the other
 * views.
 */
package casa.keys.vault.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.R
import casa.keys.vault.view.AppButton

class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    val checkmark: View = itemView.findViewById(casa.keymaster.R.id.image)
    val memo: TextView = itemView.findViewById<TextView>(R.id.tv_memo)
    val memoHolder: ViewGroup = itemView.findViewById<ViewGroup>(R.id.memo_container)
    val moreMemosIndicator: AppButton = itemView.findViewById(R.id.more_memos_indicator)

}
