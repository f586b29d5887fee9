/*
 * Shows hardware team member choices, styling each row from its status and from whether it is the
 * single selected model. Binding puts the model in the view tag. The shared onClick listener reads
 * the tag and selects only Available or Requested models, refreshes every row, then tells the
 * delegate. Callers read the result from selectedDisplayModel.
 */
package casa.keys.vault.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.logic.PickHWTeamMemberLogic
import casa.keys.vault.safeLet

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

class PickHWTeamMemberAdapter(val displayModels: List<PickHWTeamMemberLogic.DisplayModel>, val delegate: Delegate) : RecyclerView.Adapter<PickHWTeamMemberAdapter.VH>() {

    /**
     * Matched with ==, so equal models count as selected even if they are different instances.
     */
    var selectedDisplayModel: PickHWTeamMemberLogic.DisplayModel? = null

    override fun onBindViewHolder(holder: VH, position: Int) {
        safeLet(displayModels[position], holder.itemView.resources) { deviceGroup, resources ->
            holder.itemView.findViewById<TextView>(R.id.name).text = deviceGroup.displayName
            holder.itemView.tag = deviceGroup

            // Selection is checked before status: a selected Requested row gets the purple box,
            // not the grey one. Any status not listed falls through to a plain color resource.
            holder.itemView.backgroundResource = when {
                selectedDisplayModel == deviceGroup -> R.drawable.bg_grey_purple_box
                deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Requested
                        || deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Available
                -> R.drawable.bg_grey_box
                deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Unavailable -> R.drawable.bg_green_box
                else -> R.color.lighter_grey
            }

            holder.itemView.isSelected = selectedDisplayModel == deviceGroup

            holder.icon.imageResource = when {
                selectedDisplayModel == deviceGroup -> R.drawable.ic_purple_checkmark_box
                deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Requested
                        || deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Available
                -> R.drawable.grey_box
                deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Unavailable -> R.drawable.ic_green_check_circle
                else -> R.drawable.grey_box
            }

            // This text is set for every status but shown only for Requested and Unavailable.
            // Unavailable rows show the signed text beside a green check, while Available rows
            // show no subtitle.
            holder.subtext.textResource = when(deviceGroup.status) {
                PickHWTeamMemberLogic.DisplayModel.Status.Requested -> R.string.signature_requested_click_again
                else -> R.string.signed_period
            }

            holder.subtext.visibility = when(deviceGroup.status) {
                PickHWTeamMemberLogic.DisplayModel.Status.Requested, PickHWTeamMemberLogic.DisplayModel.Status.Unavailable -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH((parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_multi_choice_purple_border, parent, false))
    }

    override fun getItemCount(): Int {
        return displayModels.size
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The name and subtitle ids come from casa.keymaster.R, while the checkbox id comes from
         * this package's R.
         */
        val name = itemView.findViewById<TextView>(casa.keymaster.R.id.name)
        val icon = itemView.findViewById<ImageView>(R.id.checkbox)
        val subtext = itemView.findViewById<TextView>(casa.keymaster.R.id.tv_subtitle)

        init {
            // All holders share the single listener instance, which works from the tag instead of
            // the adapter position.
            itemView.setOnClickListener(onClick)
        }
    }

    /**
     * The property is initialized when the adapter is constructed, and holders are created only
     * later in onCreateViewHolder, so VH's init always receives this listener.
     */
    val onClick = View.OnClickListener {
        val deviceGroup = it.tag as? PickHWTeamMemberLogic.DisplayModel ?: return@OnClickListener
        // Taps on Unavailable rows are ignored. Tapping the row that is already selected selects
        // it again and notifies the delegate again, because nothing clears the selection.
        if (deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Available || deviceGroup.status == PickHWTeamMemberLogic.DisplayModel.Status.Requested) {
            selectedDisplayModel = deviceGroup
            notifyDataSetChanged()
            // The selection is updated before the callback, so the delegate can read
            // selectedDisplayModel right away.
            delegate.onSelectionChanged()
        }
    }

    interface Delegate {
        fun onSelectionChanged()
    }

    companion object : LoggerCompanion(PickHWTeamMemberAdapter::class)
}
