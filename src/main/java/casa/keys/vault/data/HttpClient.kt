package casa.keys.vault.data

import io.ktor.client.request.HttpRequest
import io.ktor.http.content.OutgoingContent

/**
 * Build a readable description of an HTTP request.
 */
fun HttpRequest.describe(): String {
    val headersStr = StringBuilder()
    headers.forEach { s, list ->
        headersStr.append("$s: ${list.joinToString(", ")}\n        ")
    }
    val msg = buildString {
        if (content is OutgoingContent.ByteArrayContent) {
            // content is a property, so a smart cast does not apply here.
            val byteArray = (content as OutgoingContent.ByteArrayContent).bytes()
            val s = String(byteArray)
            append(s)
        } else if (content is OutgoingContent.NoContent) {
            // None
        } else {
            // Other bodies, such as streams, are described by class only and left unread.
            append("UNKNOWN: ${content.javaClass}")
        }
    }
    // each header line already ends with the indented line break
    return """
        API CALL

        ${method.value} $url
        ${headersStr}Content-Type: ${content.contentType}

        $msg
    """.trimIndent()
}
