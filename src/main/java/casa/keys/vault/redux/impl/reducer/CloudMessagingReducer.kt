/*
 * Handles two actions on CasaReduxState and never changes the state itself. A token update
 * registers the device's push token with the vault server and remembers it per user. A generic
 * data notification becomes a KeysetGroupsUpdatedAction follow-up, but only when a user is
 * present. Any other pairing goes to throwIllegalStateException.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.CloudMessaging
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.GenericDataUpdateNotification
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.UpdateCloudMessagingTokenAction
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.userCloudTokenKey

class CloudMessagingReducer(
	private val repository: Repository,
	private val cloudMessaging: CloudMessaging,
	private val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {

	override fun reduces(
		action: Action,
		reduxState: ReduxState?
	): Boolean {
		// Both the action type test and the parent's own check must pass for this reducer to be
		// picked.
		return (action is UpdateCloudMessagingTokenAction ||
			action is GenericDataUpdateNotification) && super.reduces(
			action,
			reduxState
		)
	}

	override suspend fun reduce(
		reduxState: ReduxState,
		action: Action
	): Pair<ReduxState, Action?> {
		return if (reduxState is CasaReduxState && action is UpdateCloudMessagingTokenAction) {
			withApiToken(reduxState) {
				val userId = reduxState.user?.id ?: throw IllegalStateException("could not get user id")
				// A token carried by the action wins. Only when it is null is one fetched from
				// cloudMessaging, and if that also yields null the call throws.
				val cloudMessagingToken = action.fcmToken ?: cloudMessaging.getCloudMessagingToken()
					?: throw IllegalStateException("could not get fcm token")
				logger.debug("token from FCM received")
				val currentToken = repository.getString(key = userCloudTokenKey(userId))
				logger.debug("current token present: ${currentToken != null}")
				// only post the token to the server when it differs from the stored one
				if (cloudMessagingToken != currentToken) {
					vaultApiClient.postCloudMessagingToken(cloudMessagingToken)
					// The token is saved only after the post returns, so if posting throws, the
					// old value stays and a later update retries the post.
					repository.save(userCloudTokenKey(userId), cloudMessagingToken)
				}
				reduxState to null
			}
		} else if (reduxState is CasaReduxState && action is GenericDataUpdateNotification) {
			reduxState to if (reduxState.user != null) {
				KeysetGroupsUpdatedAction()
			} else null
		} else {
			throwIllegalStateException(action, reduxState)
		}
	}

	companion object : LoggerCompanion(CloudMessagingReducer::class)

}
