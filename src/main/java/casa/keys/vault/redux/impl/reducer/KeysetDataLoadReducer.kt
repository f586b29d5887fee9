/*
 * Loads keyset and account data into the Casa redux state and answers several update actions. The
 * reduces check decides which actions this reducer accepts, and reduce sends each one to its
 * handler. Wallet account, inheritance status and device group updates run inside withApiToken.
 * Any other accepted action resolves an API token and runs reduceKeysetDataLoad in a supervisor
 * scope. fetchDeviceGroups refreshes device groups and stores default signature counts, and
 * checkForXPubRegen restores per-device seed phrase entries from entries keyed by xpub.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.BitcoinPriceApiClient
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.VaultApiClient
import casa.keys.vault.backupDeclinedKey
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.safeMessage
import casa.keys.vault.md5
import casa.keys.vault.persistXPubsIfNotPresent
import casa.keys.vault.safeLet
import casa.keys.vault.secretKeyKey
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.xpubMd5SeedPhraseKey
import casa.keys.vault.xpubMd5SeedPhraseKeySecret
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.data.getDate
import casa.keys.vault.data.getDateAndUserId
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.action.UserAcquiredAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.withApiToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.supervisorScope

class KeysetDataLoadReducer(
		val vaultApiClient: VaultApiClient,
		val sendWyreApiClient: SendWyreApiClient,
		val safeStore: SafeStore,
		val bitcoinPriceApiClient: BitcoinPriceApiClient,
		val repository: Repository
): VaultAuthCallReducer() {

	/**
	 * Only five action types can pass, and each must pass the base check. UserAcquiredAction can
	 * also pass when its token date minus one minute is still in the future: a token date of 10:05
	 * checked at 10:03 gives 10:04, which is after now, so it passes. A null date gives false.
	 */
	override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
		return when (action) {
			is UserAcquiredAction -> super.reduces(action, reduxState)
			                         || getDate(action.token, JsonParser)?.minusMinutes(1)?.isAfterNow ?: false
			is KeysetGroupsUpdatedAction -> super.reduces(action, reduxState)
			is UpdateWalletAccountAction -> super.reduces(action, reduxState)
			is UpdateInheritanceStatusAction -> super.reduces(action, reduxState)
			is UpdateDeviceGroupsAction -> super.reduces(action, reduxState)
			else -> false
		}
	}

	override suspend fun reduce(
			reduxState: ReduxState,
			action: Action
	): Pair<ReduxState, Action?> {

		// The branch order matters. The three specific actions are matched first, and the fourth
		// branch takes every other action on a CasaReduxState, including UserAcquiredAction and
		// KeysetGroupsUpdatedAction.
		return when {
			action is UpdateWalletAccountAction && reduxState is CasaReduxState -> handleUpdateWalletAccountAction(
					reduxState,
					action,
					vaultApiClient
			)
			action is UpdateInheritanceStatusAction && reduxState is CasaReduxState -> withApiToken(
					reduxState
			) { handleUpdateInheritanceApplicationStatus(reduxState) }
			action is UpdateDeviceGroupsAction && reduxState is CasaReduxState -> withApiToken(reduxState) {
				handleUpdateDeviceGroups(
						reduxState
				)
			}
			// A UserAcquiredAction's own token is used before the state's apiToken. With neither
			// one present, the call fails with an exception.
			reduxState is CasaReduxState -> ((action as? UserAcquiredAction)?.token ?: reduxState.apiToken
					?: throw IllegalStateException(
							""
					))

					.also { token ->
						// log the token's expiration and user
						try {
							// Logging problems are caught here, so a bad token only leaves an
							// error log and never stops the load itself.
							getDateAndUserId(token)?.also { (expiration, userId) ->
								logger.info("loading keyset data for $userId, expiration: $expiration")
							} ?: logger.error("could not get date and userId from token")
						} catch (e: Exception) {
							logger.error(e.safeMessage, e)
						}
					}

					.let {
						// supervisorScope keeps one failing child coroutine from cancelling its
						// siblings.
						supervisorScope {
							reduceKeysetDataLoad(
									it,
									reduxState,
									action
							)
						}
					}
			else -> throw IllegalStateException("could not handle $action with $reduxState")
		}
	}

	private suspend fun handleUpdateInheritanceApplicationStatus(
			reduxState: CasaReduxState
	): Pair<ReduxState, Action?> {

		// With no user or no user id, nothing is fetched and the state comes back unchanged.
		reduxState.user?.id?.let {
			val inheritanceApplicationStatus = vaultApiClient.getInheritanceApplicationStatus(it)
			// Only the first component of the status is read.
			val (hasApplication) = inheritanceApplicationStatus

			logger.debug("Inheritance applications status updated. hasApplication = ", hasApplication)
			// The result goes only to the repository under a fixed key. The redux state is not
			// changed, and no follow-up action is sent.
			repository.save("has_completed_inheritance_application", hasApplication)
		}

		return reduxState to null
	}

	/**
	 * Any exception other than cancellation yields the groups and devices already in state rather
	 * than a failure. The run block returns null and the elvis below supplies them.
	 */
	internal suspend fun fetchDeviceGroups(reduxState: CasaReduxState) = run {
		logger.debug("Fetching device groups")

		@Suppress("TooGenericExceptionCaught")
		try {
			val deviceGroups = vaultApiClient.getDeviceGroups().first

			// The map starts as a copy of the devices already in state, so restricted groups keep
			// their old entries while each unrestricted group's entry is replaced.
			val deviceGroupDevices = (reduxState.deviceGroupDevices ?: mapOf()).toMutableMap()
			// The comparison with false also skips groups whose isRestricted is null.
			deviceGroups.filter { it.isRestricted == false }.forEach {
				deviceGroupDevices[it.id] = vaultApiClient.getDeviceGroupDevices(it.id).first
			}

			// get pubs if we do not have them already
			persistXPubsIfNotPresent(
					deviceGroups,
					repository,
					logger
			)

			// set num-sigs for any new wallet groups
			deviceGroups.forEach { deviceGroup ->
				deviceGroup.walletGroups.forEach { walletGroup ->
					BitcoinAddressLogic.keyNameWalletGroupSigCount(walletGroup.id)
							.let { repository.getNum(it) to it }
							.takeIf { (numSigs, _) -> numSigs == null }
							?.let { (_, keyName) ->
								val txDevices = deviceGroup.expectedLocationTypes.size
								// The default is the number of expected location types, so a group
								// with three of them stores 3. A value that is already stored is
								// never overwritten.
								logger.debug("num sigs for wallet group: ${walletGroup.id} was null.  saving $txDevices")

								repository.save(
										keyName,
										txDevices.toBigDecimal()
								)
							}

				}
			}
			deviceGroups to deviceGroupDevices
		} catch (e: CancellationException) {
			// Cancellation is rethrown so coroutine cancellation still travels upward instead of
			// falling back to the cached groups.
			throw e
		} catch (e: Exception) {
			logger.error(e.safeMessage, e)
			null
		}

	} ?: ((reduxState.deviceGroups ?: listOf<DeviceGroup>()) to (reduxState.deviceGroupDevices ?: mapOf<String, List<DeviceGroup.Device>>()))

	/**
	 * The fetched or fallback groups and devices replace both fields in a copy of the state, and
	 * no follow-up action is sent.
	 */
	private suspend fun handleUpdateDeviceGroups(reduxState: CasaReduxState) = run {
		fetchDeviceGroups(reduxState)
	}.let { (deviceGroups, devices) ->
		reduxState.copy(
				deviceGroups = deviceGroups,
				deviceGroupDevices = devices
		)
	}.let { it to null }

	/**
	 * A null list does nothing.
	 */
	internal fun checkForXPubRegen(deviceGroups: List<DeviceGroup>?) = deviceGroups?.forEach {
		it.devices.forEach {
			safeLet(
					it.id,
					it.xpub
			) { deviceId, xpub ->

				val pubKey = xpub.md5().takeLast(10)

				// check if xpub md5 has associated seed phrase
				val xPubSeedPhraseKey = xpubMd5SeedPhraseKey(pubKey)
				// Both the seed phrase and the secret key are looked up by the last ten characters
				// of the xpub's md5.
				val xpubSeedPhrase = safeStore[xPubSeedPhraseKey]
				val deviceIdSeedPhraseKey = seedPhraseKey(deviceId)
				val deviceIdSeedPhrase = safeStore[deviceIdSeedPhraseKey]
				val secretKey = safeStore[xpubMd5SeedPhraseKeySecret(pubKey)]

				// Recovery runs only when the xpub entry exists and the device entry is missing,
				// so an existing device entry is never overwritten.
				if (xpubSeedPhrase != null && deviceIdSeedPhrase == null) {
					logger.info("RECOVER: Device($deviceId), seed phrase by xpub found ($xPubSeedPhraseKey) but seed phrase by deviceId missing, storing")

					//seed phrase was lost.
					//store the device id with the seed phrase
					safeStore.save(
							deviceIdSeedPhraseKey,
							xpubSeedPhrase
					)

					// Without a secret key, only the plain seed phrase is restored. The encrypted
					// copy, the per-device secret key and the backup-declined flag are written
					// only when a key is found.
					if (secretKey != null) {
						val encryptedSeedPhrase = Cryptographer.encrypt(
								xpubSeedPhrase,
								deviceId,
								secretKey
						)

						//store the deviceid with the encrypted seed phrase
						repository.save(
								encryptedSeedPhraseKey(deviceId),
								encryptedSeedPhrase
						)

						//store the device id with secret key
						safeStore.save(
								secretKeyKey(deviceId),
								secretKey
						)

						// mark it as not having a backup
						repository.save(
								backupDeclinedKey(deviceId),
								true
						)

						logger.info("stored encrypted seed and secret key for Device($deviceId), and marked it as not backed up")
					}

				} else {
					logger.debug("not able to or do not need to recover ")
				}
			}
		}
	}


	/**
	 * The companion supplies the logger used throughout and holds the wallet account handler, so
	 * that handler can be called without a reducer instance.
	 */
	companion object : LoggerCompanion(KeysetDataLoadReducer::class) {

		suspend fun handleUpdateWalletAccountAction(
				reduxState: CasaReduxState,
				action: UpdateWalletAccountAction,
				vaultApiClient: VaultApiClient
		): Pair<ReduxState, Action?> {
			// withApiToken wraps the update with the state's token before updateWalletAccountState
			// runs.
			return withApiToken(reduxState) {
				updateWalletAccountState(vaultApiClient, action, reduxState)
			}
		}

	}
}
