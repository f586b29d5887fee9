/*
 * Builds a click modifier whose handler calls debounceClicks on every tap, passing it a remembered
 * last-click timestamp and the interval, so each modified element keeps its own timing state.
 */
package casa.keys.vault.ui.components.util

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role

fun Modifier.onDebouncedClick(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    interval: Int,
    onClick: () -> Unit): Modifier {

    // Uses composed so the remember calls below run per element that applies the modifier.
    return composed (
        inspectorInfo = debugInspectorInfo {
            // Inspector data lists this as clickable and omits interval.
            name = "clickable"
            properties["enabled"] = enabled
            properties["onClickLabel"] = onClickLabel
            properties["role"] = role
            properties["onClick"] = onClick
        }
    ) {
        // Starts at -1 and survives recomposition.
        val lastClickTimeStamp = remember { mutableStateOf(-1L) }

        val indication = LocalIndication.current
        val source = remember { MutableInteractionSource() }
        // Rebuilt only when interval or onClick changes, because the state object key stays
        // stable.
        val debouncedOnClick = remember(lastClickTimeStamp, interval, onClick) {{
            debounceClicks(lastClickTimeStamp, interval) { onClick() }
        }}

        Modifier.clickable(interactionSource = source,
            indication = indication,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = debouncedOnClick)
    }
}
