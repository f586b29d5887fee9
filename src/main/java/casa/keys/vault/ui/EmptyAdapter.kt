package casa.keys.vault.ui

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView.Adapter] that has no items. Creating or binding view holders is not implemented.
 */
object EmptyAdapter : RecyclerView.Adapter<EmptyAdapter.VH>() {
  /**
   * Holder type exists only to fill the adapter's generic parameter.
   */
  class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
    TODO("Not yet implemented")
  }

  override fun onBindViewHolder(holder: VH, position: Int) {
    TODO("Not yet implemented")
  }

  /**
   * Always zero, so RecyclerView never asks this adapter to create or bind a holder.
   */
  override fun getItemCount(): Int = 0
}
