/*
 * Shows a pick list for choosing a key manager: the current user at position 0, one row per
 * permission's signing user, then an add row at the end. The single selection lives in
 * currentSelectedUser. Binding stores each row's user in the view tag, and a tap copies that tag
 * into the selection and redraws every row so the highlight moves. Tapping the add row only
 * forwards to the delegate.
 */
package casa.keys.vault.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User

/**
 * Callers may preset currentSelectedUser; row taps overwrite it, and highlighting compares ids,
 * not object identity.
 */
class AssignKeyManagerAdapter(private val permissions: List<DeviceGroup.Permission>, val delegate: Delegate, val currentUser: User, var currentSelectedUser: BaseUser? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The add row has no data to bind.
        if (holder !is TeamMemberVH) return

        // Position 0 is the current user, and position p > 0 reads permissions[p - 1]; with two
        // permissions, positions 1 and 2 read indexes 0 and 1.
        val (name, email) = if (position == 0) {
            //Current user
            holder.itemView.isSelected = currentSelectedUser?.id == currentUser.id
            // The click listener reads the user from the tag, so it must be set on every bind of a
            // recycled view.
            holder.itemView.tag = currentUser
            holder.itemView.context.resources.getString(R.string.you_template, currentUser.displayName) to currentUser.email
        } else {
            val signingUser = permissions[position - 1]
            // The match is on signingUserId, so the highlight works even when signingUser is null.
            holder.itemView.isSelected = currentSelectedUser?.id == signingUser.signingUserId
            // A null signingUser leaves the tag null, and taps on that row are then ignored.
            holder.itemView.tag = signingUser.signingUser
            (signingUser.signingUser?.displayName ?: "") to signingUser.signingUser?.email
        }
        holder.name.text = name
        holder.email.text = email
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 permissions, getItemCount is 5: positions 0 to 3 are member rows and position 4
        // is the add row.
        return if (position < permissions.size + 1) {
            R.layout.item_assign_team_member
        } else {
            R.layout.item_assign_team_add_member
        }
    }

    // Current user, one row per permission and the add row
    override fun getItemCount(): Int {
        return permissions.size + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_assign_team_member) {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            TeamMemberVH(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            AddTeamMemberVH(view)
        }
    }

    inner class TeamMemberVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.text)
        val email = itemView.findViewById<TextView>(R.id.subtext)

        init {
            itemView.setOnClickListener {
                // Rows whose tag is not a BaseUser ignore the tap.
                val member = it.tag as? BaseUser ?: return@setOnClickListener
                currentSelectedUser = member
                // A full refresh is needed so the previously selected row also rebinds and loses
                // its selected state.
                notifyDataSetChanged()
            }
        }
    }

    inner class AddTeamMemberVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                delegate.onAddKeyManager()
            }
        }
    }

    companion object : LoggerCompanion(AssignKeyManagerAdapter::class)
    interface Delegate {
        fun onAddKeyManager()
    }
}
