/*
 * Checks the password carried by a SeedExportConfirmPWAction, first against a hash kept in the
 * safe store under a key derived from the user's email, then against the vault server if that
 * fails and the device is online. A successful server check saves a fresh hash, so the next check
 * can pass locally. Passing returns the state unchanged with no follow-up action, and being
 * offline after a local miss returns LogoutAction(false). A server rejection or a missing email
 * throws.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.redux.impl.action.SeedExportConfirmPWAction
import casa.keys.vault.redux.impl.composite.AppStatusComposite
import casa.keys.vault.toolbox.withApiToken

import java.net.HttpURLConnection

class SeedExportReducer(
    private val vaultApiClient: VaultApiClient,
    private val safeStore: SafeStore
) : VaultAuthCallReducer() {

    companion object : LoggerCompanion(SeedExportReducer::class) {
        const val FAILED_PW_VERIFICATION_ERROR = "failed to verify password"
        const val USER_EMAIL_NULL_ERROR = "user email is null"
    }

    /**
     * Adds the action type check to whatever the parent reducer requires of the action and state.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        super.reduces(action, reduxState) && action is SeedExportConfirmPWAction

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> =
        when {
            action !is SeedExportConfirmPWAction || reduxState !is CasaReduxState ->
                throwIllegalStateException(action, reduxState)
            else -> {
                withApiToken(reduxState) {
                    // The email feeds both the password hash and the safe store key, so neither
                    // the local check nor the server check can run without it.
                    val email = reduxState.user?.email ?: throw IllegalStateException(
                        USER_EMAIL_NULL_ERROR
                    )
                    // First: check local hash
                    val canonicalizedPwKey = AppStatusComposite.canonicalizePwKey(email)
                    val hashedPw = safeStore[canonicalizedPwKey]
                    logger.info("hashed PW present: ${hashedPw != null}")
                    if (hashedPw != null
                        && AppStatusComposite.isCorrectHashedPw(hashedPw, email, action.password)
                    ) {
                        return@withApiToken reduxState to null
                    }

                    // Second: check via internet if we can
                    if (!reduxState.internetConnected) {
                        // A local miss while offline cannot be settled here, so a LogoutAction is
                        // returned instead of throwing.
                        return@withApiToken reduxState to LogoutAction(false)
                    }
                    val (_, httpResponse) = vaultApiClient.fetchCredentials(
                        email,
                        action.password,
                        null,
                        null,
                        null
                    )
                    // Any response code of 300 or above counts as a failed check. For example, 401
                    // throws, while 200 goes on to refresh the stored hash.
                    if (httpResponse.responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                        throw IllegalStateException(FAILED_PW_VERIFICATION_ERROR)
                    }
                    // They just verified, make sure hashed passcode is up to date
                    safeStore.save(
                        canonicalizedPwKey,
                        Cryptographer.getExtendedKeyHashFromPassword(
                            action.password,
                            email
                        )
                    )
                    reduxState to null
                }
            }
        }

}
