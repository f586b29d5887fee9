/*
 * Serves a stored encrypted seed through a content-provider query, but only after a remote check
 * that the seed's device belongs to the caller. Each query blocks its calling thread, injects the
 * dependencies, and splits the selection into a seed id and a bearer token. It then reads the
 * encrypted seed from the repository and fetches the current user and the device with that id from
 * the remote API. A row is added only when both calls return 200 and the device's userId equals
 * the user's id. The lazily created supervisor job and main-dispatcher scope are passed to the
 * HTTP client.
 */
package casa.keys.vault.toolbox

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import casa.keys.vault.AppController
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.data.HttpClient
import casa.keys.vault.device.AndroidMachine
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.util.inject

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import javax.inject.Inject

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@ObsoleteCoroutinesApi
@ExperimentalUnsignedTypes
class EncryptedKeyContentProvider : ContentProvider() {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(EncryptedKeyContentProvider::class.java)
    }

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val supervisorJob: CompletableJob by lazy { SupervisorJob() }
    val coroutineScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + supervisorJob) }

    /**
     * These fields are filled by context.inject inside query, not in onCreate, so reading them
     * before a query throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var repository: Repository

    @Inject lateinit var safeStore: SafeStore

    @Inject lateinit var parser: Parser

    override fun onCreate(): Boolean {
        logger.debug("onCreate")
        return true
    }

    override fun getType(uri: Uri): String? {
        TODO("not implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = runBlocking {
        // The cursor has one column, and the early returns below all hand it back with zero rows,
        // so callers see an empty result rather than an exception.
        val columns = arrayOf("encrypted_seed")
        val result = MatrixCursor(columns, 0)
        // The context is null until the provider is attached, and there is nothing to inject
        // without it.
        val context = context ?: return@runBlocking result.also { logger.error("context was null") }

        // Injection runs again on every query. The selection split keeps only the first two parts:
        // "s1|tok|x" gives seedId "s1" and authToken "tok", while "s1" alone returns the empty
        // cursor.
        context.inject(this@EncryptedKeyContentProvider)

        // selection is "<seedId>|<authToken>"
        (selection?.split("|")?.takeIf { it.size >= 2 } ?: return@runBlocking result.also { logger.error("could not successfully parse selection: $selection") }).let { (seedId, authToken) ->
            val encryptedSeed = repository.getString(encryptedSeedPhraseKey(seedId)) ?: return@runBlocking result.also { logger.error("could not get encrypted seed, keyset: ${repository.keyset()}") }
            // A setting (Java system property), like the app's other hosts.
            val connectHost = System.getProperty("casa.keyprovider.url") ?: "https://connect.example-co.example/vaultApi"
            // A new client is built for each query. It gets the refresh URL derived from
            // connectHost and a list of host and pin pairs.
            val http = HttpClient(
                parser, safeStore, repository, context.getExternalFilesDir(null), object: AppController {}, AndroidMachine(context),
                "4.0.1", "2cb2b2bd81e989438c6840c260277031c02f7223", connectHost + "/auth/local/refresh", coroutineScope,
                listOf(
                    "api.example-co.example" to "sha256/H9oNkKW8btk4LaYFqsvi62I1S4zDNgHB1Cm9x8MOXbM=",
                    "*.example-co.example" to "sha256/CjBzoCtUpf8mpiVqW4gZqV/MvPMyL0Ee5SHhJHwqosA="
                )
            )

            // The auth token the caller supplied is sent as a bearer header. Any status other than
            // 200 ends the query with a log line.
            val (userStatus, userBody) = http.execCall(HttpMethod.Get, connectHost + "/api/users/me", mapOf("Authorization" to "Bearer $authToken"), null)
            if (userStatus != HttpStatusCode.OK.value) return@runBlocking result.also { logger.error("bad response: $userStatus") }
            val user = parser.deserialize(userBody, User::class) as User

            // Uri.encode keeps a seed id containing "/" inside a single path segment.
            val (deviceStatus, deviceBody) = http.execCall(HttpMethod.Get, connectHost + "/api/devices/" + Uri.encode(seedId), mapOf("Authorization" to "Bearer $authToken"), null)
            // A failed device lookup returns the empty cursor without logging.
            if (deviceStatus != HttpStatusCode.OK.value) return@runBlocking result

            // Both deserialize results are cast, so a body that yields another type throws
            // ClassCastException instead of returning empty.
            val device = parser.deserialize(deviceBody, DeviceGroup.Device::class) as DeviceGroup.Device
            // If the device exists but belongs to a different user, the query silently returns no
            // rows.
            if (device.userId == user.id) {
                logger.info("successfully retrieved encrypted device")
                result.addRow(listOf(encryptedSeed))
            }
        }

        result
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        TODO("not implemented")
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        TODO("not implemented")
    }
}
