package standin

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StandInServerTest {
    private val server = StandInServer.start()
    private val http = HttpClient.newHttpClient()

    @After
    fun stop() = server.stop()

    private fun call(method: String, path: String, body: String? = null, token: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create(server.url + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun signsUpLogsInAndRefusesAWrongPassword() {
        val signUp = call("POST", "/vaultApi/api/users/silver", """{"email":"Ann@example.org","password":"correct horse","agreedToTerms":true}""")
        assertEquals(201, signUp.statusCode())
        assertEquals(400, call("POST", "/vaultApi/api/users/silver", """{"email":"ann@example.org","password":"another one"}""").statusCode())

        val login = call("POST", "/vaultApi/auth/local", """{"email":"ann@example.org","password":"correct horse"}""")
        assertEquals(200, login.statusCode())
        val token = JSONObject(login.body()).getString("token")

        val me = call("GET", "/vaultApi/api/users/me?includeBilling=true", token = token)
        assertEquals(200, me.statusCode())
        assertEquals("ann@example.org", JSONObject(me.body()).getString("email"))
        assertEquals("silver", JSONObject(me.body()).getString("role"))

        val wrong = call("POST", "/vaultApi/auth/local", """{"email":"ann@example.org","password":"wrong horse"}""")
        assertEquals(401, wrong.statusCode())
        assertTrue(wrong.body().contains("Incorrect account email or password"))

        assertEquals(200, call("DELETE", "/vaultApi/auth/local", "{}", token).statusCode())
        assertEquals(401, call("GET", "/vaultApi/api/users/me", token = token).statusCode())
    }
}
