/*
 * Part of the stand-in server (see StandInServer.kt): Google Drive's v3 API (www.googleapis.com), which can't be had
 * here, for the app's cloud backup of the mobile key (the app's Drive client points here when the setting
 * casa.drive.url is set). It answers the calls that client makes: files.list (GET /drive/v3/files) with a Drive
 * query (q: name or mimeType =, '<id>' in parents, appProperties has { key=... and value=... }, joined by and) and
 * a partial-response field mask (fields); files.create of metadata alone (POST /drive/v3/files); and files.create
 * with content as a resumable upload (POST /upload/drive/v3/files?uploadType=resumable gives a session in Location,
 * a PUT there takes the content). Each Google account, known by the request's bearer token, has its own files in
 * memory; as under the drive.file scope, every file here is the app's own.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

internal class Drive(http: HttpServer) {
    companion object {
        const val FILES = "/drive/v3/files"
        const val UPLOAD = "/upload/drive/v3/files"
        const val FOLDER = "application/vnd.google-apps.folder"
        private const val LIST_FIELDS = "kind,incompleteSearch,files(kind,id,name,mimeType)"
        private const val FILE_FIELDS = "kind,id,name,mimeType"
    }

    class File(val id: String, val name: String?, val mimeType: String, val parents: List<String>,
               val appProperties: Map<String, String>, val description: String?, val folderColorRgb: String?, val content: ByteArray)

    private class Account {
        val rootId = newId()
        val files = mutableListOf<File>()
    }

    private class Upload(val account: Account, val metadata: JSONObject, val fields: String?) {
        var received = ByteArray(0)
    }

    private class DriveError(val status: Int, val reason: String, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, Account>()
    private val uploads = mutableMapOf<String, Upload>()

    init {
        http.createContext(FILES) { handle(it) }
        http.createContext(UPLOAD) { handle(it) }
    }

    /** The files of the Google account whose bearer token is [account], oldest first. */
    @Synchronized
    fun files(account: String): List<File> = accounts[account]?.files?.toList() ?: emptyList()

    private class Reply(val status: Int, val body: JSONObject?, val headers: Map<String, String> = emptyMap())

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) {
                val query = queryOf(ex)
                val account = account(ex)
                when ("${ex.requestMethod} ${ex.requestURI.path}") {
                    "GET $FILES" -> Reply(200, list(account, query))
                    "POST $FILES" -> Reply(200, mask(json(create(account, JSONObject(text(ex)), ByteArray(0))), query["fields"] ?: FILE_FIELDS))
                    "POST $UPLOAD" -> {
                        if (query["uploadType"] != "resumable") throw DriveError(400, "invalid", "Only resumable uploads are taken here.")
                        val id = newId()
                        uploads[id] = Upload(account, JSONObject(text(ex).ifBlank { "{}" }), query["fields"])
                        Reply(200, null, mapOf("Location" to "http://${ex.requestHeaders.getFirst("Host")}$UPLOAD?uploadType=resumable&upload_id=$id"))
                    }
                    "PUT $UPLOAD" -> put(ex, account, query["upload_id"])
                    else -> throw DriveError(404, "notFound", "Not Found")
                }
            }
        } catch (e: DriveError) {
            Reply(e.status, obj("error" to obj("code" to e.status, "message" to e.message,
                "errors" to arr(listOf(obj("domain" to "global", "reason" to e.reason, "message" to e.message))))))
        } catch (e: org.json.JSONException) {
            Reply(400, obj("error" to obj("code" to 400, "message" to "Invalid JSON payload: ${e.message}")))
        }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        if (reply.body != null) ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun account(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) throw DriveError(401, "authError", "Request is missing required authentication credential.")
        return accounts.getOrPut(token) { Account() }
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as Google's client does by default). */
    private fun bytes(ex: HttpExchange): ByteArray = ex.requestBody.use { raw ->
        (if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw) else raw).readBytes()
    }

    private fun text(ex: HttpExchange) = bytes(ex).toString(Charsets.UTF_8)

    /** A resumable upload's content: "bytes a-b/total" adds a chunk, "bytes * /total" asks how far it got (308 until all came). */
    private fun put(ex: HttpExchange, account: Account, uploadId: String?): Reply {
        val upload = uploads[uploadId] ?: throw DriveError(404, "notFound", "No upload session $uploadId.")
        if (upload.account != account) throw DriveError(403, "forbidden", "The upload session belongs to another account.")
        val range = Regex("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)").matchEntire(ex.requestHeaders.getFirst("Content-Range") ?: "bytes */*")
            ?: throw DriveError(400, "badContent", "Bad Content-Range.")
        val chunk = bytes(ex)
        range.groups[2]?.let {
            if (it.value.toInt() != upload.received.size) throw DriveError(400, "badContent", "The chunk does not follow the bytes received.")
            upload.received += chunk
        }
        val total = range.groupValues[4].toIntOrNull()
        if (total == null || total > upload.received.size)
            return Reply(308, null, if (upload.received.isEmpty()) emptyMap() else mapOf("Range" to "bytes=0-${upload.received.size - 1}"))
        uploads.remove(uploadId)
        return Reply(200, mask(json(create(upload.account, upload.metadata, upload.received)), upload.fields ?: FILE_FIELDS))
    }

    private fun create(account: Account, m: JSONObject, content: ByteArray): File {
        val parents = m.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf(account.rootId)
        parents.firstOrNull { p -> p != account.rootId && account.files.none { it.id == p && it.mimeType == FOLDER } }
            ?.let { throw DriveError(404, "notFound", "File not found: $it.") }
        val props = m.optJSONObject("appProperties")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap()
        return File(newId(), m.str("name") ?: "Untitled", m.str("mimeType") ?: "application/octet-stream", parents, props,
            m.str("description"), m.str("folderColorRgb"), content).also { account.files += it }
    }

    private fun json(f: File) = obj("kind" to "drive#file", "id" to f.id, "name" to f.name, "mimeType" to f.mimeType,
        "parents" to JSONArray(f.parents), "appProperties" to JSONObject(f.appProperties), "description" to f.description,
        "folderColorRgb" to f.folderColorRgb, "isAppAuthorized" to true,
        // Drive gives size (an int64, so a JSON string) and md5Checksum for files with content only, not for folders.
        "size" to f.content.size.toString().takeIf { f.mimeType != FOLDER },
        "md5Checksum" to hex(MessageDigest.getInstance("MD5").digest(f.content)).takeIf { f.mimeType != FOLDER })

    private fun list(account: Account, query: Map<String, String>): JSONObject {
        val matches = query["q"]?.let { Query(it).parse() } ?: { _: File -> true }
        val files = account.files.filter(matches).map { json(it) }
        return mask(obj("kind" to "drive#fileList", "incompleteSearch" to false, "files" to arr(files)), query["fields"] ?: LIST_FIELDS)
    }

    // ---- the fields mask: "a,b(c,d)" keeps a, and b with only its c and d -------------------------------

    private class Mask(val fields: Map<String, Mask?>)

    private fun mask(o: JSONObject, fields: String): JSONObject {
        var i = 0
        fun parse(): Mask {
            val out = mutableMapOf<String, Mask?>()
            while (i < fields.length && fields[i] != ')') {
                val start = i
                while (i < fields.length && fields[i] !in ",()") i++
                val name = fields.substring(start, i).trim()
                val sub = if (i < fields.length && fields[i] == '(') { i++; parse().also { i++ } } else null
                if (name.isNotEmpty()) out[name] = sub
                while (i < fields.length && fields[i] == ',') i++
            }
            return Mask(out)
        }
        fun apply(v: Any?, m: Mask): Any? = when (v) {
            is JSONObject -> JSONObject().also { r -> m.fields.forEach { (k, sub) -> if (v.has(k)) r.put(k, sub?.let { apply(v.get(k), it) } ?: v.get(k)) } }
            is JSONArray -> JSONArray().also { r -> (0 until v.length()).forEach { r.put(apply(v.get(it), m)) } }
            else -> v
        }
        return apply(o, parse()) as JSONObject
    }

    // ---- the query language, as far as the app speaks it ---------------------------------------------------

    private class Query(q: String) {
        private val tokens = Regex("'((?:\\\\.|[^'\\\\])*)'|[={}]|[A-Za-z_]+").findAll(q).map { t ->
            t.groups[1]?.let { "'" + it.value.replace(Regex("\\\\(.)"), "$1") } ?: t.value
        }.toMutableList()

        fun parse(): (File) -> Boolean {
            var terms = listOf(term())
            while (tokens.firstOrNull() == "and") { tokens.removeAt(0); terms = terms + term() }
            if (tokens.isNotEmpty()) invalid()
            return { f -> terms.all { it(f) } }
        }

        private fun term(): (File) -> Boolean {
            val first = next()
            if (first.startsWith("'")) {
                expect("in"); expect("parents")
                val id = first.drop(1)
                return { id in it.parents }
            }
            if (first == "appProperties") {
                expect("has"); expect("{"); expect("key"); expect("="); val key = string()
                expect("and"); expect("value"); expect("="); val value = string(); expect("}")
                return { it.appProperties[key] == value }
            }
            val field: (File) -> String? = when (first) {
                "name" -> { f -> f.name }
                "mimeType" -> { f -> f.mimeType }
                else -> invalid()
            }
            expect("=")
            val value = string()
            return { field(it) == value }
        }

        private fun next() = tokens.removeFirstOrNull() ?: invalid()
        private fun expect(t: String) { if (next() != t) invalid() }
        private fun string() = next().takeIf { it.startsWith("'") }?.drop(1) ?: invalid()
        private fun invalid(): Nothing = throw DriveError(400, "invalid", "Invalid Value")
    }
}
