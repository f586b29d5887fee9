/*
 * A private factory lambda yielding a fresh Compose mutable Boolean state set to false.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.runtime.mutableStateOf

private val DoneAnimatingState = { mutableStateOf(false) }
