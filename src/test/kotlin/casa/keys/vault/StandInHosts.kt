package casa.keys.vault

import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/**
 * Starts the stand-in server once and points the app's host settings at it, before the Application is made; the
 * device's keystore is the stand-in's.
 */
object StandInHosts {
    val server: StandInServer by lazy {
        AndroidKeyStoreStandIn.install()
        StandInServer.start().also {
            System.setProperty("casa.api.host", "127.0.0.1:${it.port}")
            System.setProperty("casa.api.https", "false")
            System.setProperty("casa.wyre.host", "127.0.0.1:${it.port}")
            System.setProperty("casa.price.url", it.url)
            System.setProperty("casa.eth.url", "${it.url}/ethNode/rpc")
            System.setProperty("casa.mixpanel.url", it.url)
            System.setProperty("casa.drive.url", "${it.url}/")
            System.setProperty("casa.keyprovider.url", "${it.url}/vaultApi")
        }
    }
}
