/*
 * Marks whether a screen has data to show or is empty.
 */
package casa.keys.vault.viewmodel

sealed class UiState {
    object Empty : UiState()
    object Data : UiState()
}
