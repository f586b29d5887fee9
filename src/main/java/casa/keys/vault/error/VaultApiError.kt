/*
 * Exception carrying an error message, the raw API response body and an optional response code. On
 * construction it parses the body into errorResponse, which accepts "error" either as an object
 * with code and message or as a plain string. If neither shape matches, errorResponse stays null.
 */
package casa.keys.vault.error

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.safeMessage
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.toolbox.JsonParser

class VaultApiError(
    errorMsg: String,
    val apiErrorResponse: String,
    val responseCode: Int? = null
): IllegalArgumentException(errorMsg) {
    companion object : LoggerCompanion(VaultApiError::class)

    var errorResponse: ErrorResponse? = null

    init {
        try {
            val json = JsonParser.deserializeMap(apiErrorResponse)
            try {
                val errorParent = json.obj("error")
                // A missing "error" key leaves errorResponse null without error.
                if (errorParent != null) {
                    errorResponse = ErrorResponse(ErrorResponse.Error(
                        code = errorParent["code"] as String?,
                        message = errorParent["message"] as String?))
                }
            } catch (e: ClassCastException) {
                // A ClassCastException here means "error" was not an object, so it is read again
                // as a plain string, which gives a message with no code.
                val errorMessage = json.string("error")
                if (errorMessage != null) {
                    errorResponse = ErrorResponse(ErrorResponse.Error(
                        code = null, message = errorMessage))
                }
            }
        } catch (e: Exception) {
            // Parse failures, including a body that is not JSON, are only logged so the exception
            // can still be built.
            logger.error(e.safeMessage, e)
        }
    }
}
