/*
 * Lists team members with a name, an email and a status label, followed by a single trailing add
 * row. Each member row keeps its userId in the view tag, so a tap reports that id to the delegate.
 * Status text and tint come from the Status extensions in EditTeamMemberStatus. The adapter holds
 * no selection state, and the list is read as given.
 */
package casa.keys.vault.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.R
import casa.keys.vault.logic.TeamSigningLogic

import org.jetbrains.anko.textResource

class EditTeamMemberAdapter(val teamMembers: List<TeamSigningLogic.DisplayModel.TeamMember>, val delegate: Delegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only member rows are bound, because the add row shows no per-item data.
        when(getItemViewType(position)) {
            R.layout.item_team_member -> {
                val model = teamMembers[position]
                val teamMemberHolder = holder as? TeamMemberVH ?: return
                // When there is no display name, the email moves to the name line. The email line
                // is then cleared so a recycled holder does not keep a previous member's email.
                if (model.displayName != null) {
                    teamMemberHolder.name.text = model.displayName
                    teamMemberHolder.email.text = model.email
                } else {
                    teamMemberHolder.name.text = model.email
                    teamMemberHolder.email.text = null
                }
                // The status background is tinted with the status color, and SRC_ATOP keeps the
                // drawable's shape while replacing its colour.
                teamMemberHolder.status.background = AppCompatResources.getDrawable(holder.itemView.context, R.drawable.bg_grey_solid_r9)?.apply {
                    setColorFilter(ContextCompat.getColor(holder.itemView.context, model.status.colorResource), PorterDuff.Mode.SRC_ATOP)
                }

                teamMemberHolder.status.textResource = model.status.textResource
                // A String tag carries the userId to the click listener in TeamMemberVH.
                teamMemberHolder.itemView.tag = model.userId
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 2 members, positions 0 and 1 are member rows and position 2 is the add row,
        // matching getItemCount of size + 1.
        return if (position < teamMembers.size) {
            R.layout.item_team_member
        } else {
            R.layout.item_add_key_manager
        }
    }

    override fun getItemCount(): Int {
        return teamMembers.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_team_member) {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            TeamMemberVH(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            AddTeamMemberVH(view)
        }
    }

    inner class TeamMemberVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.tv_name)
        val status = itemView.findViewById<TextView>(R.id.tv_status)
        val email = itemView.findViewById<TextView>(R.id.tv_email)

        init {
            itemView.setOnClickListener {
                // A view without a String tag, such as one not yet bound, ignores the tap.
                val member = it.tag as? String ?: return@setOnClickListener
                delegate.onTeamMemberSelected(member)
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

    interface Delegate {
        fun onTeamMemberSelected(userId: String)
        fun onAddKeyManager()
    }
}
