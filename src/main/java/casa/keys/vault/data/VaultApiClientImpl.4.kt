package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod
import java.math.BigInteger

class VaultApiClientImpl(private val casaApiHost: String, private val urlScheme: String) : ApiClient(), VaultApiClient {

    override suspend fun getDeviceGroupDevices(deviceGroupId: String): Pair<List<DeviceGroup.Device>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/deviceGroups/$deviceGroupId/devices"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting devices for DeviceGroup($deviceGroupId)", body)
        // JsonParser is given only the element class, and the result is cast to List, so a body
        // that doesn't deserialize into a list throws ClassCastException here.
        val result: List<DeviceGroup.Device> =
            JsonParser.deserialize(body, DeviceGroup.Device::class) as List<DeviceGroup.Device>
        // Every call returns the parsed body paired with call.response converted to an
        // HttpResponse.
        return result to call.response.toDataResponse()
    }

    override suspend fun putTransactionMemo(txId: String, memo: String): Pair<CasaTx.Transaction, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/transactions/$txId"
        // The PUT body carries only the memo field.
        val (call, body) = doCall(HttpMethod.Put, url, mapOf("memo" to memo), getApiToken())
        checkResponse(call, "issue posting memo to $txId, memo: $memo", body)
        val result: CasaTx.Transaction =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as CasaTx.Transaction
        return result to call.response.toDataResponse()
    }

    override suspend fun getWalletAccountTransactions(
        walletAccountId: String
    ): Pair<List<CasaTx.Transaction>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/transactions"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting txs for WalletAccount($walletAccountId)", body)
        val result: List<CasaTx.Transaction> =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as List<CasaTx.Transaction>
        return result to call.response.toDataResponse()
    }

    override suspend fun postCreateWalletAccountTransaction(
        walletAccountId: String,
        amount: BigInteger,
        toAddress: String,
        fromAddresses: Set<String>?,
        manualFeeRate: BigInteger?,
        memo: String?
    ): Pair<CasaTx.Transaction, HttpResponse> {
        // The amount is sent under the key "total".
        logger.debug("creating transaction: $amount->$toAddress from $walletAccountId")
        // Optional fields are only sent when they are set.
        val bodyMap: MutableMap<String, Any> = mutableMapOf("total" to amount, "toAddress" to toAddress)
        // An empty fromAddresses set counts as unset and is left out, the same as null.
        if (!fromAddresses.isNullOrEmpty())
            bodyMap["fromAddresses"] = fromAddresses
        if (memo != null)
            bodyMap["memo"] = memo
        if (manualFeeRate != null)
            bodyMap["manualFeeRate"] = manualFeeRate

        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/transactions"
        val (call, body) = doCall(HttpMethod.Post, url, bodyMap, getApiToken())
        checkResponse(call, "issue creating tx for WalletAccount($walletAccountId)", body)
        val result: CasaTx.Transaction =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as CasaTx.Transaction
        return result to call.response.toDataResponse()
    }

    override suspend fun getRecoveryHealthChecks(): Pair<List<RecoveryHealthCheck>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/recoveryHealthChecks"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting recovery health checks", body)
        val result: List<RecoveryHealthCheck> =
            JsonParser.deserialize(body, RecoveryHealthCheck::class) as List<RecoveryHealthCheck>
        return result to call.response.toDataResponse()
    }
}
