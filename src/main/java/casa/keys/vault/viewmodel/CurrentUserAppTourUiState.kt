/*
 * Immutable app-tour overlay flags, defaulting to an unseen-overlay gold user.
 */
package casa.keys.vault.viewmodel

data class CurrentUserAppTourUiState(
    val hasSeenOverlay: Boolean = false,
    val isCurrentUser: Boolean = false,
    val isGoldUser: Boolean = true,
)
