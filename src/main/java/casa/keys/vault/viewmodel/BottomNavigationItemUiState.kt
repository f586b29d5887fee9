/*
 * Holds the display data for one bottom navigation item: its route, state colour and badge
 * padding, which defaults to 6dp top and end.
 */
package casa.keys.vault.viewmodel

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import unnamed.BottomNavigationRoute

data class BottomNavigationItemUiState(
    val navigationItem: BottomNavigationRoute,
    val stateColor: Color,
    val badgePadding: PaddingValues = PaddingValues(top = 6.dp, end = 6.dp),
)
