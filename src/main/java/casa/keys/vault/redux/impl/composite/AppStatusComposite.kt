/*
 * Answers app-level status questions from the redux state, the Repository flag store and the
 * SafeStore. The login check looks at an offline-mode flag first, then at the stored auth and
 * refresh tokens, and it still needs a user in the state; any exception is logged and counts as
 * logged out. A stored password hash is keyed by a sha256 of the email, and clearing the cache
 * also removes that key. The tour and post-register flags fall back to defaults when nothing is
 * stored.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Cache
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.data.getDate
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.safeStore
import casa.keys.vault.sha256

@Suppress("MemberVisibilityCanBePrivate", "SENSELESS_COMPARISON")
object AppStatusComposite : LoggerCompanion(AppStatusComposite::class) {
    fun isLoggedIn(appState: CasaReduxState, repository: Repository, safeStore: SafeStore, parser: Parser): Boolean {
        try {
            // with the offline mode setting on and no internet connection,
            // the user counts as logged in without checking the tokens
            if (repository.getBoolean("offline_mode") == true && !appState.internetConnected)
                return true

            val authToken = safeStore.get("auth_token")
            val refreshToken = safeStore.get("refresh_token")

            val hasLoggedIn = when {
                // getDate may return null, so an empty token, a token with no readable date or a
                // past date all fall through to the refresh token.
                !authToken.isNullOrEmpty() && getDate(authToken, parser)?.isAfterNow == true  -> {
                    // check if access token is active and proper state is stored in appstate
                    appState.user != null
                }
                // This branch is reached only when the auth token fails; a refresh token with a
                // future date is enough, provided a user is loaded.
                refreshToken != null && getDate(refreshToken, parser)?.isAfterNow == true -> {
                    // check if refresh token is active and proper state is stored in appstate
                    appState.user != null
                }
                else -> {
                    false
                }
            }

            return hasLoggedIn
        } catch (e: Exception) {
            // The exception is only logged, so control falls through to false.
            logger.error(e.safeMessage, e)
        }
        return false
    }

    /**
     * The key depends only on a sha256 of the email, so the same address always maps to the same
     * entry without the address itself appearing in the key.
     */
    fun canonicalizePwKey(email: String) = "user-pw-${sha256(email)}"

    fun isCorrectHashedPw(hashedPw: String, email: String, pw: String) =
        hashedPw == Cryptographer.getExtendedKeyHashFromPassword(pw, email)

    fun clearCache(email: String, cache: Cache, casaReduxStore: CasaReduxStore) {
        logger.info("clearing cache")
        cache.invalidate()
        casaReduxStore.clear()
        // This uses the shared safeStore, not a parameter; when it is null, the password entry is
        // left in place.
        safeStore?.remove(canonicalizePwKey(email))
    }

    /**
     * A missing flag reads as true, so the tour shows until false is saved.
     */
    fun shouldShowPayTour(repository: Repository) =
            repository.getBoolean("show_pay_tour_key") ?: true

    fun shouldShowVaultTour(repository: Repository) =
            repository.getBoolean("show_vault_tour_key") ?: true

    /**
     * This one defaults to false, so the prompt shows only after true is saved.
     */
    fun shouldShowEmailConfirmationPostRegister(repository: Repository) =
            repository.getBoolean("is_user_first_login_post_register") ?: false
}
