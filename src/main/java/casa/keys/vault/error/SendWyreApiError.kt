/*
 * Exception whose message is the raw response body. On construction it tries to read errorCode and
 * message from that body as a JSON map; any failure leaves both null.
 */
package casa.keys.vault.error

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.safeMessage
import casa.keys.vault.toolbox.JsonParser

class SendWyreApiError(
    val bodyStr: String
): RuntimeException(bodyStr) {
    companion object : LoggerCompanion(SendWyreApiError::class)

    var errorCode: String? = null
    var sendWyreMessage: String? = null

    init {
        try {
            val json = JsonParser.deserializeMap(bodyStr)
            errorCode = json["errorCode"] as String?
            sendWyreMessage = json["message"] as String?
        } catch (e: Exception) {
            // A non-JSON body or a non-string value lands here and is only logged; construction
            // still succeeds.
            logger.error(e.safeMessage, e)
        }
    }
}
