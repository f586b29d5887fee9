package casa.keys.vault.data

import io.ktor.client.engine.okhttp.OkHttpConfig

/**
 * Creates an OkHttpConfig for Pinned Certificate
 * @param casaCertPairs
 */
internal class ClientOkHttpConfig(private val casaCertPairs: List<Pair<String, String>>) :
    (OkHttpConfig) -> Unit {
    override fun invoke(okHttpConfig: OkHttpConfig) {
        okHttpConfig.apply {
            // The config block runs on OkHttpClient.Builder, so the timeouts and pins apply when
            // it is built.
            config(CertificatePinnerConfig(casaCertPairs))
        }
    }
}
