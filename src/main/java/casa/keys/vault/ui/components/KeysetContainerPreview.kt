package casa.keys.vault.ui.components

import androidx.compose.runtime.Composable
import casa.keys.vault.ui.theme.CasaTheme

// Preview of the keyset container, rendered inside the app theme.
@Composable
fun KeysetContainerPreview() {
    CasaTheme {
        KeysetContainer(selectedTab = 0) { index ->
            when (index) {
                // Tab indices outside 0 to 2 match no branch, so that tab renders nothing.
                0 -> KeysetKeysTabContentPreview()
                1 -> KeysetMetadataTabContentPreview()
                2 -> KeysetAuditTabContentPreview()
            }
        }
    }
}
