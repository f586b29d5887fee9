package casa.keys.vault.data

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig

/**
 * Creates a HttpClient OkHttpConfig Operator Function for Pinned Certificate
 * @param casaCertPairs
 */
internal class ClientEngineConfig(private val casaCertPairs: List<Pair<String, String>>) :
    (HttpClientConfig<OkHttpConfig>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<OkHttpConfig>) {
        // Hands ClientOkHttpConfig to the engine, so the same pin list reaches the OkHttp client.
        httpClient.engine(ClientOkHttpConfig(casaCertPairs))
    }
}
