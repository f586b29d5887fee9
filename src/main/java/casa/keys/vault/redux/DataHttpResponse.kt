/*
 * Holds an HTTP response body as text with its status code.
 */
package casa.keys.vault.redux

import casa.keys.vault.HttpResponse

data class DataHttpResponse(override val body: String, override val responseCode: Int) : HttpResponse
