/*
 * Lists switchable features, each with a display name, a repository key and a built-in enabled
 * flag. isFeatureEnabled answers from that flag, and toggleFeature saves a boolean in Repository
 * under the key.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository
import casa.keys.vault.redux.impl.CasaReduxState

@Suppress("unused") // for the enum names
object FeatureFlagComposite {

    enum class Feature(val displayName: String, val repositoryKey: String, val isEnabled: Boolean = true) {
        Ethereum(displayName = "Ethereum", repositoryKey = FEATURE_ETHEREUM, isEnabled = false),
    }

    const val FEATURE_ETHEREUM = "FEATURE_ETHEREUM"

    fun isFeatureEnabled(appState: CasaReduxState, repository: Repository, feature: Feature): Boolean {
        return feature.isEnabled
    }

    fun toggleFeature(repository: Repository, feature: Feature, enabled: Boolean) {
        repository.save(feature.repositoryKey, enabled)
    }
}
