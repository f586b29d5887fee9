/*
 * Maps each team member Status to the label string and the tint color that EditTeamMemberAdapter
 * uses for its status badge. The JvmName annotation gives these extensions the Java facade class
 * name EditTeamMemberAdapterKt.
 */
@file:JvmName("EditTeamMemberAdapterKt")

package casa.keys.vault.adapter

import casa.keys.vault.R
import casa.keys.vault.logic.TeamSigningLogic

val TeamSigningLogic.DisplayModel.TeamMember.Status.textResource: Int
    get() {
        // There is no else branch, so any new Status value must be added to both when expressions
        // before this compiles.
        return when(this) {
            TeamSigningLogic.DisplayModel.TeamMember.Status.Active -> R.string.team_member_status_active
            TeamSigningLogic.DisplayModel.TeamMember.Status.Inactive -> R.string.team_member_status_inactive
            TeamSigningLogic.DisplayModel.TeamMember.Status.Invited -> R.string.team_member_status_invited
        }
    }

val TeamSigningLogic.DisplayModel.TeamMember.Status.colorResource: Int
    get() {
        return when(this) {
            TeamSigningLogic.DisplayModel.TeamMember.Status.Active -> R.color.light_green
            TeamSigningLogic.DisplayModel.TeamMember.Status.Inactive -> R.color.text_light_grey
            TeamSigningLogic.DisplayModel.TeamMember.Status.Invited -> R.color.black
        }
    }
