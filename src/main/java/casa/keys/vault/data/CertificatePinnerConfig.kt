package casa.keys.vault.data

import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * Configures timeouts, certificate pinning and connection retries on the OkHttp client builder
 * Every pair maps a host name pattern to a pinned certificate hash
 * @param casaCertPairs
 */
internal class CertificatePinnerConfig(private val casaCertPairs: List<Pair<String, String>>) :
    (OkHttpClient.Builder) -> Unit {
    override fun invoke(builder: OkHttpClient.Builder) {
        builder.apply {
            // 50 second connect timeout
            connectTimeout(50, TimeUnit.SECONDS)
            // 50 second read timeout
            readTimeout(50, TimeUnit.SECONDS)
            // setup certificate public key pinner
            val certificatePinnerBuilder = CertificatePinner.Builder()
            // add pairs of domain names and public key hashes
            for (pair in casaCertPairs) {
                // Each pin must be in OkHttp form such as sha256/ plus base64, or add throws; a
                // repeated host keeps all its pins and any match passes.
                certificatePinnerBuilder.add(pair.first, pair.second)
            }
            // With an empty list the pinner holds no pins, so no host is pinned.
            certificatePinner(certificatePinnerBuilder.build())
            // retry on connection failure
            retryOnConnectionFailure(true)
        }
    }
}
