/*
 * Shows a scrolling list with one switch row for each value of FeatureFlagComposite.Feature, so
 * each flag can be turned on or off. FeatureToggleContent walks the enum and passes each value to
 * FeatureToggleRow. That row finds the feature flag composite through the Dispatcher's app state,
 * seeds a local on/off state from it and sends every flip back through toggleFeature. The switch
 * shows the local state, and isFeatureEnabled is read only when that state is first remembered.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.FeatureFlagComposite
import casa.keys.vault.redux.impl.composite.ReduxComposite
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.Grey02
import casa.keys.vault.ui.theme.Grey04
import casa.keys.vault.ui.theme.LightPurple02
import casa.keys.vault.ui.theme.Periwinkle02
import casa.keys.vault.util.appState

@Composable
fun FeatureToggleContent() {
    val features = FeatureFlagComposite.Feature.values()
    val state = rememberLazyListState()
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        state = state,
    ) {
        // Items are addressed by index, so rows follow the enum's declaration order, and the 8dp
        // spacer sits above every row, including the first.
        items(features.size) {
            Spacer(modifier = Modifier.height(8.dp))
            FeatureToggleRow(feature = features[it])
        }
    }
}

@Composable
fun FeatureToggleRow(feature: FeatureFlagComposite.Feature) {
    val featureFlagComposite: ReduxComposite.FeatureFlagComposite? =
        Dispatcher.instance?.appState?.composite()?.featureFlagComposite
    // Starts as off when the dispatcher, app state or composite is missing; because remember has
    // no key, a flag change made elsewhere does not refresh this row.
    val state = remember { mutableStateOf(featureFlagComposite?.isFeatureEnabled(feature) ?: false) }
    val modifier = Modifier
        .fillMaxWidth()
        .clickable {
            // The state flips before the call so toggleFeature gets the new value: a row showing
            // on becomes off and sends false. The switch's onCheckedChange repeats these two
            // steps.
            state.value = !state.value
            featureFlagComposite?.toggleFeature(feature, state.value)
        }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = feature.displayName,
            color = MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.body1,
        )
        // The weighted spacer takes the leftover width and pushes the switch to the row's right
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        Switch(
            checked = state.value,
            onCheckedChange = {
                state.value = !state.value
                featureFlagComposite?.toggleFeature(feature, state.value)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Periwinkle02,
                checkedTrackColor = LightPurple02,
                uncheckedThumbColor = Grey04,
                uncheckedTrackColor = Grey02,
            )
        )
        Spacer(modifier = Modifier.width(12.dp))
    }
}

@Preview
@Composable
fun PreviewFeatureToggleContent() {
    CasaTheme {
        FeatureToggleContent()
    }
}
