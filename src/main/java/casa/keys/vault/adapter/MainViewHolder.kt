/*
 * Abstract RecyclerView view holder base that only wraps the item view it receives.
 */
package casa.keys.vault.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class MainViewHolder(view: View) : RecyclerView.ViewHolder(view)
