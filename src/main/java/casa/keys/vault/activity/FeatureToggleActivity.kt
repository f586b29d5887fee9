/*
 * Hosts the feature-toggle Compose screen inside the shared activity_compose layout; render is
 * overridden empty, so all content comes from onCreate.
 */
package casa.keys.vault.activity

import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import casa.keys.vault.R
import casa.keys.vault.ui.components.FeatureToggleContent

class FeatureToggleActivity : ReduxBaseActivity() {

    override fun render() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)
        val composeView = findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent { FeatureToggleContent() }
    }
}
