/*
 * Moves input focus to the field tied to the given focus requester, as a suspend call.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.requestPasteAddressFocus(focusRequester: FocusRequester) {
  focusRequester.requestFocus()
}
