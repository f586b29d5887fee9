/*
 * Turns callback-based Repository requests into suspend extension functions that either return the
 * success value or throw the failure. Each function follows one path: it moves to the IO
 * dispatcher with withContext, suspends with suspendCoroutine, calls the Repository overload that
 * takes onSuccess and onFailure, and resumes from whichever callback fires. Arguments are passed
 * on by name and unchanged. Once withContext finishes, the result or exception reaches the caller
 * back in its own context. No state is kept here between calls.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.Key
import casa.keys.vault.model.Prices
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Bridges the callback-based Repository.getUser into a suspend call. The functions below share the
 * same shape, so these notes on it apply to each of them. The named onSuccess and onFailure arguments
 * select the Repository member that takes callbacks rather than this no-argument extension.
 */
suspend fun Repository.getUser() : User {
    // withContext starts the Repository call on Dispatchers.IO rather than the caller's thread, so
    // a main-thread caller is not blocked while the request is being started.
    return withContext(Dispatchers.IO) {
        // suspendCoroutine parks the coroutine until a callback resumes it. The Repository member
        // must call exactly one callback exactly once, because a second resume on the same
        // continuation throws IllegalStateException. If neither callback fires, the caller stays
        // suspended with no timeout of its own.
        suspendCoroutine { cont ->
            getUser(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * A failure passed to onFailure is rethrown from this call, so callers catch it instead of
 * checking a result. An empty list from onSuccess is returned unchanged.
 */
suspend fun Repository.getDeviceGroups() : List<DeviceGroup> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getDeviceGroups(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * The returned list is exactly what onSuccess supplies; nothing here filters, sorts or caches it.
 */
suspend fun Repository.getWalletGroups() : List<WalletGroup> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getWalletGroups(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Has the same shape as getWalletGroups but calls getWalletGroupsNoCache. Any difference in
 * caching lies in that Repository member, not in this wrapper.
 */
suspend fun Repository.getWalletGroupsNoCache() : List<WalletGroup> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getWalletGroupsNoCache(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * The result is typed Any, and whatever onSuccess carries is handed back as is. Callers that only
 * need to know the call finished can ignore the value.
 */
suspend fun Repository.putDeviceGroupDisplayLabel(deviceGroupId: String, displayLabel: String) : Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            putDeviceGroupDisplayLabel(
                deviceGroupId = deviceGroupId,
                displayLabel = displayLabel,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Both strings are passed on as given. Nothing here checks that the email is non-empty or well
 * formed before the request is made.
 */
suspend fun Repository.postCreateKeyManager(deviceGroupId: String, keyManagerEmail: String) : DeviceGroup.Permission {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postCreateKeyManager(
                deviceGroupId = deviceGroupId,
                keyManagerEmail = keyManagerEmail,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Returns only after the Repository reports an outcome, so code after this call can rely on the
 * deletion having succeeded or an exception having been thrown.
 */
suspend fun Repository.deleteKeyManager(deviceGroupPermissionId: String) : Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            deleteKeyManager(
                deviceGroupPermissionId = deviceGroupPermissionId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * signingUserId goes to the Repository parameter spelled signingUserid. A null canCreateTxs is
 * passed on as null, not replaced with a default.
 */
suspend fun Repository.postAssignKeyManager(deviceGroupId: String, signingUserId: String, locationType: String, canCreateTxs: Boolean?) : DeviceGroup.Permission {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postAssignKeyManager(
                deviceGroupId = deviceGroupId,
                signingUserid = signingUserId,
                locationType = locationType,
                canCreateTxs = canCreateTxs,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Unlike postAssignKeyManager, this canCreateTxs is non-null, so callers must choose true or false
 * explicitly.
 */
suspend fun Repository.postKeyManagerCanSignTx(deviceGroupPermissionId: String, canCreateTxs: Boolean) : Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postKeyManagerCanSignTx(
                deviceGroupPermissionId = deviceGroupPermissionId,
                canCreateTxs = canCreateTxs,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * locationType and deviceType are plain strings passed through unchecked. The DeviceGroup.Device
 * result comes straight from onSuccess.
 */
suspend fun Repository.postSendLinkEmail(deviceGroupId: String, locationType: String, deviceType: String) : DeviceGroup.Device {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postSendLinkEmail(
                deviceGroupId = deviceGroupId,
                locationType = locationType,
                deviceType = deviceType,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * signingUserId is nullable and is passed on as null when absent. The Repository member decides
 * what a null means.
 */
suspend fun Repository.postSigRequest(txId: String, signingUserId: String?) : CasaTx.Transaction.Signature {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postSigRequest(
                txId = txId,
                signingUserId = signingUserId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Its result type and flow match getWalletGroups, but it calls the separate
 * getCoSigningWalletGroups member.
 */
suspend fun Repository.getCoSigningWalletGroups() : List<WalletGroup> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getCoSigningWalletGroups(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * walletAccountId is not checked here; an unknown id shows up only as whatever onFailure reports.
 */
suspend fun Repository.getWalletAccount(walletAccountId: String) : WalletAccount {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getWalletAccount(
                walletAccountId = walletAccountId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Returns the list exactly as onSuccess gives it. An account with no transactions is expected to
 * produce an empty list unless onFailure is called instead.
 */
suspend fun Repository.getTransactions(walletAccountId: String) : List<CasaTx.Transaction> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getTransactions(
                walletAccountId = walletAccountId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Takes the same txId as getTxToSign but returns a CasaTx.Transaction rather than a whole CasaTx.
 */
suspend fun Repository.getTransaction(txId: String) : CasaTx.Transaction {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getTransaction(
                txId = txId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * The CasaTx comes straight from onSuccess; no part of it is changed before it is returned.
 */
suspend fun Repository.getTxToSign(txId: String) : CasaTx {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getTxToSign(
                txId = txId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Because resuming is the only way out of the suspension, code after this call runs only once the
 * Repository has reported success or failure for the logout.
 */
suspend fun Repository.serverLogout(): Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            serverLogout(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * locationType is a free-form string here, not an enum, so any value reaches the Repository as is.
 */
suspend fun Repository.updateDeviceGroupPermission(deviceGroupPermissionId: String, locationType: String) : DeviceGroup.Permission {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            updateDeviceGroupPermission(
                deviceGroupPermissionId = deviceGroupPermissionId,
                locationType = locationType,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * desiredKeySetupType is a DeviceGroup.KeySetupType, not a string, so only that type's values can
 * be passed on.
 */
suspend fun Repository.changeDeviceGroupExpectedLocationTypes(
    deviceGroupId: String,
    desiredKeySetupType: DeviceGroup.KeySetupType)
: Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            changeDeviceGroupExpectedLocationTypes(
                deviceGroupId = deviceGroupId,
                desiredKeySetupType = desiredKeySetupType,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Both arguments are passed on unchanged. The returned keys are whatever onSuccess supplies for
 * that group and location.
 */
suspend fun Repository.getCurrentDeviceKeys(deviceGroupId: String, locationType: String) : List<Key> {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getCurrentDeviceKeys(
                deviceGroupId = deviceGroupId,
                locationType = locationType,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * The Any result is returned unchanged. A failed delete comes out as the exception passed to
 * onFailure.
 */
suspend fun Repository.deleteTx(txId: String) : Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            deleteTx(
                txId = txId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Only deviceId is sent; this wrapper adds nothing else to the request.
 */
suspend fun Repository.resendHWLinkEmail(deviceId: String): Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            resendHWLinkEmail(
                deviceId = deviceId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * The FeeRate is fetched per walletAccountId on every call, since nothing is stored here between
 * calls.
 */
suspend fun Repository.getFeeRate(walletAccountId: String) : FeeRate {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getFeeRate(
                walletAccountId = walletAccountId,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * Takes no arguments and returns the Prices value from onSuccess as is.
 */
suspend fun Repository.getPrices(): Prices {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getPrices(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * includeSecretKey is passed on as given. Whether the returned Device carries a key depends on the
 * Repository member.
 */
suspend fun Repository.getDevice(deviceId: String, includeSecretKey: Boolean): DeviceGroup.Device {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            getDevice(
                deviceId = deviceId,
                includeSecretKey = includeSecretKey,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}

/**
 * name, email and password are passed on by name. Nothing here trims or checks them, and the Any
 * result is returned unchanged.
 */
suspend fun Repository.postRegister(name: String, email: String, password: String): Any {
    return withContext(Dispatchers.IO) {
        suspendCoroutine { cont ->
            postRegister(
                name = name,
                email = email,
                password = password,
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) })
        }
    }
}
