/*
 * Handles login and account registration actions for the redux store. A login calls the vault API
 * for credentials and turns the HTTP outcome into a next display state on the action. On full
 * success it stores the tokens, loads the user and application status, and dispatches follow-up
 * actions. Network and TLS exceptions become synthetic responses, so one ordered branch chain
 * handles every outcome. Registration only posts the request and leaves the state unchanged.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Cache
import casa.keys.vault.HttpResponse
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.isBelowMinClientVersion
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Action.State.LoginNextDisplayState
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.redux.impl.action.PutUserCommunicationPreferencesAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import casa.keys.vault.redux.impl.action.UserAcquiredAction
import casa.keys.vault.redux.impl.composite.AppStatusComposite
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.VaultAuthContextElement
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

class LoginReducer(
	private val vaultApiClient: VaultApiClient,
	private val repository: Repository,
	private val safeStore: SafeStore,
	private val cache: Cache,
	private val casaReduxStore: CasaReduxStore,
	private val userAgentVersion: String
) : Reducer() {

	override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
		// Only these two action types on a CasaReduxState are handled; reduce throws for any other
		// pairing.
		return (action is LoginAction || action is RegisterAccountAction) && reduxState is CasaReduxState
	}

	companion object : LoggerCompanion(LoginReducer::class) {
		const val APPLICATION_STATUS_GET_ERROR = "error getting application status endpoint"
		const val UNKNOWN_HOST_EXCEPTION = "UnknownHostException"
		const val SSL_HANDSHAKE_EXCEPTION = "SSLHandshakeException"
	}

	override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
		if (action is LoginAction && reduxState is CasaReduxState) {
			// The stored offline mode entry is removed at the start of every login attempt,
			// whatever the outcome.
			repository.remove(key = "offline_mode")
			val (authTokens: AuthTokens?, authResp: HttpResponse) = try {
				vaultApiClient.fetchCredentials(
					email = action.email,
					password = action.password,
					signedData = action.signedData,
					otpCode = action.otpCode?.secret,
					hcaptchaToken = action.hcaptchaToken
				)
			} catch (e: UnknownHostException) {
				// An unreachable host becomes a response with code -1 and a marker body; the
				// offline branch below matches both values. Other exceptions propagate out of
				// reduce.
				null to object : HttpResponse {
					override val body: String get() = UNKNOWN_HOST_EXCEPTION
					override val responseCode: Int get() = -1
				}
			} catch (e: SSLHandshakeException) {
				// A TLS handshake failure becomes a response coded 525 with its own marker body,
				// later mapped to the SSL pinning failure state.
				null to object : HttpResponse {
					override val body: String get() = SSL_HANDSHAKE_EXCEPTION
					override val responseCode: Int get() = 525
				}
			}
			// The response, real or synthetic, is attached to the action alongside the display
			// state chosen below.
			action.authResp = authResp
			// Branch order matters here. A success with a non-empty token and no required
			// two-factor signature completes the login. A success with a non-null token and a
			// required signature goes to the next branch, which also accepts an empty token.
			if (authResp.isSuccess && !authTokens?.token.isNullOrEmpty() && authTokens?.requiredTwoFactorSignature == null) {
					return handleAuthAuccessWithNoTokenOr2FSignature(authTokens!!, action, reduxState)
			} else if (authResp.isSuccess && authTokens != null && authTokens.token != null && authTokens.requiredTwoFactorSignature != null) {
				logger.debug("HWW 2fa required")
				// The token is saved even though the login is not finished, and the signature id
				// is carried into the next display state.
				safeStore.save(propName = "auth_token", value = authTokens.token)
				action.state = LoginNextDisplayState.TransitionHWW2fa(authTokens.requiredTwoFactorSignature.id)
			} else if (authResp.isFail && authResp.responseCode == 400 && authResp.body.contains("Unsupported Client Version", ignoreCase = true)) {
				action.state = LoginNextDisplayState.TransitionUpgradeRequired
			} else if (authResp.isFail && authResp.responseCode == 401 && authResp.body.contains("otp-required")) {
				logger.debug("2fa required")
				action.state = LoginNextDisplayState.TransitionTo2fa
			} else if (authResp.isFail && authResp.responseCode == 401 && authResp.body.contains("otp-invalid")) {
				logger.debug("2fa invalid")
				action.state = LoginNextDisplayState.HandleInvalid2faCode
			} else if (authResp.isFail && authResp.responseCode == 401 && authResp.body.contains("email-validation-error")) {
				action.state = LoginNextDisplayState.TransitionEmailUnverified
			} else if (authResp.isFail && authResp.responseCode == 423) {
				action.state = LoginNextDisplayState.TransitionLockdown
			} else if (authResp.isFail && authResp.responseCode == 429) {
				action.state = LoginNextDisplayState.ShowTooManyRequestsFailure
			} else if (authResp.body == UNKNOWN_HOST_EXCEPTION && authResp.responseCode == -1) {
				safeStore
					.get(AppStatusComposite.canonicalizePwKey(email = action.email))
					?.let { hashedPw ->
						AppStatusComposite
							.isCorrectHashedPw(
								hashedPw,
								action.email,
								action.password
							)
							.let { isCorrectHashedPw ->
								if (isCorrectHashedPw) {
									action.state = LoginNextDisplayState.PromptContinueOffline
								} else {
									action.state = LoginNextDisplayState.ShowNoNetwork
								}
							}
					}
					?: run { action.state = LoginNextDisplayState.ShowNoNetwork }
			} else if (authResp.body == SSL_HANDSHAKE_EXCEPTION && authResp.responseCode == 525) {
				action.state = LoginNextDisplayState.ShowSSLPinningFailure
			} else {
				// Catch-all for unmatched failures; the log records only whether tokens were
				// present.
				logger.error("authTokens present: ${authTokens != null}")
				action.state = LoginNextDisplayState.ShowLoginFailure
			}
		} else if (action is RegisterAccountAction && reduxState is CasaReduxState) {
			// The registration response is not inspected, and no display state is set on the
			// action.
			vaultApiClient.postRegister(
				email = action.email,
				password = action.password,
				name = action.name,
				hcaptchaToken = action.hcaptchaToken
			)
		} else {
			throwIllegalStateException(action = action, reduxState = reduxState)
		}
		// Every branch except a completed login returns the incoming state and no follow-up
		// action.
		return reduxState to null
	}

	/**
	 * Requires a non-null token. Tokens are persisted first, then the user and application status
	 * are fetched. Any exception inside the try removes both tokens and sets the login failure
	 * state.
	 */
	private suspend fun handleAuthAuccessWithNoTokenOr2FSignature(authTokens: AuthTokens, action: LoginAction, reduxState: CasaReduxState): Pair<ReduxState, Action?> {
		var newState = reduxState.copy()
		safeStore.save(propName = "auth_token", value = authTokens.token!!)
		if (authTokens.refreshToken.isNullOrEmpty()) {
			// A null or empty refresh token is still written, replacing any earlier value.
			safeStore.save(propName = "refresh_token", value = "")
		} else {
			safeStore.save(propName = "refresh_token", value = authTokens.refreshToken)
		}
		repository.remove(key = "security_questions")
		Dispatcher.instance?.dispatch(MarkQueuedDevicesCompromisedAction())
		try {
			val user =
				withContext(VaultAuthContextElement(authTokens.token)) {
					vaultApiClient.getUser().first
				}
			// do an auto logout if the user id has changed
				if (newState.deviceGroups?.any { it.userId != user.id } == true) {
					// For example, stored groups with user ids A and B and a logged-in user A:
					// group B mismatches, so the cache is cleared. The state is then rebuilt with
					// only the user, the price timestamp and the tokens just saved. Null device
					// groups yield null rather than true, so no reset happens.
					AppStatusComposite.clearCache(email = action.email, cache = cache, casaReduxStore = casaReduxStore)
					newState = CasaReduxState(
						user = user,
						bitcoinHistoricalPricesCreatedAt = newState.bitcoinHistoricalPricesCreatedAt,
						apiToken = safeStore.get("auth_token"),
						apiRefreshToken = safeStore.get("refresh_token")
					)
				}
				// A status code of 300 or more is only logged. The returned status body is still
				// used for the version check.
				val appStatusAndStatusCode = vaultApiClient.getApplicationStatus()
				appStatusAndStatusCode.second.let { currentStatusCode ->
					if (currentStatusCode >= 300) {
						logger.error(APPLICATION_STATUS_GET_ERROR)
					}
				}
				val minimumAppVersion = appStatusAndStatusCode.first.minimumAppVersion
				if (isBelowMinClientVersion(userAgentVersion, minimumAppVersion)) {
					// Below the minimum version, both tokens are dropped before requiring an
					// upgrade. A disabled user keeps the stored tokens.
					safeStore.remove("refresh_token")
					safeStore.remove("auth_token")
					action.state = LoginNextDisplayState.TransitionUpgradeRequired
				} else if (user.disabled) {
					action.state = LoginNextDisplayState.TransitionLockdown
				} else {
					Dispatcher.instance?.dispatch(
						action = UserAcquiredAction(
							user = user,
							token = authTokens.token,
							refreshToken = authTokens.refreshToken
						)
					)
					// if there are marketing preferences, put them
					action.acceptedMarketingEmails?.let { acceptedMarketingEmails ->
						Dispatcher.instance?.dispatch(PutUserCommunicationPreferencesAction(acceptedMarketingEmails))
					}
					repository.save(key = "user_json",  JsonParser.serialize(user))
					repository.save(key = "enable_lock_screen", action.useLockScreen)
					// Stores a password hash salted with the email, under a per-email key. This is
					// the value the offline branch in reduce compares against.
					safeStore.save(
						propName = AppStatusComposite.canonicalizePwKey(email = action.email),
						value = Cryptographer.getExtendedKeyHashFromPassword(password = action.password, salt = action.email)
					)
					Dispatcher.instance?.dispatch(action = KeysetGroupsUpdatedAction())
					action.state = LoginNextDisplayState.TransitionHome
				}
				// Returns the possibly rebuilt state from the user-change check.
				return newState to null
		} catch (e: Exception) {
			logger.error(e.message, e)
			safeStore.remove("refresh_token")
			safeStore.remove("auth_token")
			// Tokens are removed before a cancellation is rethrown, so a cancelled login also
			// clears them.
			if (e is CancellationException) throw e
			action.state = LoginNextDisplayState.ShowLoginFailure
		}
		// Reached only after a caught failure. If the failure came after the user-change reset,
		// the rebuilt state is returned.
		return newState to null
	}

}
