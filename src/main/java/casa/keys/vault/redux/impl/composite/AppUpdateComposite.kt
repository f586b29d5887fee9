/*
 * Shows the update banner once per alert version: saving the current version under
 * ALERT_VERSION_KEY hides the banner until a different version is passed in, and the caller's flag
 * can suppress it entirely.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository

object AppUpdateComposite {
    private const val ALERT_VERSION_KEY = "ALERT_VERSION_KEY"

    fun shouldShowAppUpdateBanner(repository: Repository, currentAlertVersion: String, shouldShowForCurrentVersion: Boolean): Boolean {
        val lastAlertVersion = repository.getString(ALERT_VERSION_KEY)
        return (lastAlertVersion == null || lastAlertVersion != currentAlertVersion)
                && shouldShowForCurrentVersion
    }

    fun saveHasShownUpdateBanner(currentAlertVersion: String, repository: Repository) {
        repository.save(ALERT_VERSION_KEY, currentAlertVersion)
    }
}
