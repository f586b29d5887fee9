/*
 * Keyset alert levels from NO_ALERT through TEAM_SIGNING_PRIORITY, with no data.
 */
package casa.keys.vault.redux.impl.composite

enum class KeysetAlertState {
    NO_ALERT, LOW_PRIORITY, MEDIUM_PRIORITY, HIGH_PRIORITY, TEAM_SIGNING_PRIORITY
}
