/*
 * Six plain constants naming keyset changes; they hold no data.
 */
package casa.keys.vault.redux.impl.composite

enum class KeysetAction {
    AddTeamMembers,
    ModifyTeamMembers,
    SetupInheritance,
    SwitchKeySetup,
    SwitchToSixKey,
    SwitchToFiveKey,
}
