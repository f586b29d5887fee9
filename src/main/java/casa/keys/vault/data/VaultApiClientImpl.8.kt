package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import java.io.File
import java.io.FileInputStream
import kotlin.io.readBytes
import org.spongycastle.util.encoders.Base64

internal class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String
) : ApiClient(), VaultApiClient {

    override suspend fun postRecoveryPhoto(filePath: String): HttpResponse {

        val file = File(filePath)
        val inputStream = FileInputStream(file)

        // The whole file is read into memory before encoding.
        val fileBytes = inputStream.readBytes()

        // Base64 output is about 4/3 of the input, so a 3000-byte photo becomes 4000 characters
        // and the logged ratio is about 1.33; an empty file logs a ratio of NaN.
        val base64Str = Base64.toBase64String(fileBytes)

        logger.debug("base64str length=${base64Str.length}, fileBytes.length=${fileBytes.size}, ratio=${base64Str.length.toFloat() / fileBytes.size}")

        // The body is Base64 text labelled image/jpeg, not raw JPEG bytes.
        val textContent = TextContent(base64Str, ContentType("image", "jpeg"))
        val url = "${urlScheme}${casaApiHost}/api/recoveryPhotos"
        // This call passes the token in an explicit Bearer header, while the other calls hand it
        // to doCall.
        val (httpCallResponse, body) = doCallInner(
            HttpMethod.Post,
            url,
            textContent,
            mapOf(Pair("Authorization", "Bearer ${getApiToken()}"))
        )

        checkResponse(httpCallResponse, "issue uploading recovery photo: $filePath", body)

        // Deletion runs only after checkResponse returns, so if that call throws, the photo stays
        // on disk.
        file.delete()

        return httpCallResponse.response.toDataResponse()
    }

    override suspend fun postMobileDevice(deviceGroup: DeviceGroup, xpub: String, secretKey: String): Pair<DeviceGroup.Device, HttpResponse> {

        ProductionRepository.logger.debug("adding device for mobile device group: ${deviceGroup.id}")

        val url = "${urlScheme}${casaApiHost}/api/deviceGroups/${deviceGroup.id}/devices"
        val coinType = deviceGroup.defaultHardenedKeyPathCoinType
        val purpose = deviceGroup.defaultHardenedKeyPathPurpose
        // The new device is always sent as active and not backed up, with its key path fields
        // copied from the group.
        val deviceGroupDevice = DeviceGroup.Device(xpub = xpub, deviceType = "android", locationType = "a", active = true, backedUp = false, secretKey = secretKey, defaultHardenedKeyPathCoinType = coinType, defaultHardenedKeyPathPurpose = purpose)


        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, deviceGroupDevice, getApiToken())

        checkResponse(httpCallResponse, "issue adding mobile key xpub, deviceGroup: $deviceGroup", body)

        return Pair(JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device, httpCallResponse.response.toDataResponse())
    }

    override suspend fun postCreateHWDevice(deviceGroupId: String, deviceType: String, locationType: String, xpub: String): Pair<DeviceGroup.Device, HttpResponse> {
        val url = "${urlScheme}${casaApiHost}/api/deviceGroups/$deviceGroupId/devices"

        val deviceObj = mapOf(
            "deviceType"   to deviceType,
            "locationType" to locationType,
            "active"       to true,
            "backedUp"     to false,
            "xpub"         to xpub
        )
        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, deviceObj, getApiToken())

        checkResponse(httpCallResponse, "issue creating recovery data reset", body)

        return Pair(JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device, httpCallResponse.response.toDataResponse())
    }

    override suspend fun getTransactionSignatureInfo(txId: String, includePsbt: Boolean): Pair<CasaTx, HttpResponse> {

        // includePsbt is written into the query as "true" or "false".
        val url = "${urlScheme}${casaApiHost}/api/transactions/${txId}/toSign?includePsbt=$includePsbt"


        val (httpCallResponse, body) = doCall(HttpMethod.Get, url, null, getApiToken())

        checkResponse(httpCallResponse, "issue getting tx data for $txId, includePsbt = $includePsbt", body)

        return Pair(JsonParser.deserialize(body, CasaTx::class) as CasaTx, httpCallResponse.response.toDataResponse())
    }

    override suspend fun postPSBT(txId: String, psbtHex: String): HttpResponse {

        val url = "${urlScheme}${casaApiHost}/api/transactions/$txId/signatures"
        // The PSBT is posted as a hex string under "psbt", tagged with the android device type.
        val postData = mapOf("psbt" to psbtHex, "deviceType" to "android")

        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, postData, getApiToken())

        checkResponse(httpCallResponse, "issue uploading psbt for tx=$txId", body)

        return httpCallResponse.response.toDataResponse()
    }
}
