package casa.keys.vault.data

import casa.keys.vault.Parser
import casa.keys.vault.model.JWTModel
import casa.keys.vault.toolbox.JsonParser
import org.joda.time.DateTime
import org.spongycastle.util.encoders.Base64

fun getDate(
    tokenStr: String,
    parser: Parser = JsonParser
) = getDateAndUserId(tokenStr)?.first

fun getDateAndUserId(tokenStr: String): Pair<DateTime, String>? {
    return try {
        // JWT tokens have 3 parts (dot separated)
        // When the third part is empty the split drops it,
        // so it is added back for proper parsing
        var pieces = tokenStr.split(Regex("\\."))
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()

        if (pieces.size == 2 && tokenStr.endsWith(".")) {
            pieces = arrayOf(pieces[0], pieces[1], "")
        }
        // Anything but three pieces, such as "a.b" or "a.b.c.d", gives null.
        if (pieces.size != 3) return null //Invalid token

        // Only the middle payload piece is read; pieces[0] and pieces[2] are not used.
        val payload = pieces[1].replace('-', '+').replace('_', '/')
        val jwtTokenJson = Base64.decode(payload.padEnd((payload.length + 3) / 4 * 4, '='))
        val res =
            JsonParser.deserialize(jwtTokenJson.toString(Charsets.UTF_8), JWTModel::class) as JWTModel
        // A null id throws here and is caught below, so the result is null.
        res.expirationDate to res.id!!
    } catch (ex: Exception) {
        null // Invalid token
    }
}
