/*
 * Keeps a flag for whether the active network uses Wi‑Fi, cellular or Ethernet transport, and
 * dispatches an InternetConnectionStateAction when that flag changes. Construction reads the state
 * once, then registers a callback for internet-capable networks; each onAvailable or onLost
 * re-checks the active network against the stored flag.
 */
package casa.keys.vault.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.InternetConnectionStateAction

class NetworkConnectivity(val context: Context) {
    companion object: LoggerCompanion(NetworkConnectivity::class)

    var isConnected = true

    init {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The snapshot is taken before registering the callback, so later callbacks compare
        // against a real starting value, not the default true.
        isConnected = isConnected(connectivityManager)
        logger.debug("isConnected: $isConnected")

        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().apply {
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }.build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    logger.debug("onAvailable: ${network}")
                    val lastState = isConnected
                    val currentState = isConnected(connectivityManager)
                    if (lastState != currentState) {
                        isConnected = currentState
                        // With no Dispatcher instance the flag still changes, but no action is
                        // sent.
                        Dispatcher.instance?.dispatch(InternetConnectionStateAction(isConnected))
                    }
                    logger.debug("isConnected: $isConnected")
                }

                override fun onLost(network: Network) {
                    logger.debug("onLost: ${network}")
                    // Losing one network need not mean offline: if another qualifying network is
                    // still active, the state is unchanged and nothing is dispatched.
                    val currentState = isConnected(connectivityManager)
                    val lastState = isConnected
                    if (lastState != currentState) {
                        isConnected = currentState
                        Dispatcher.instance?.dispatch(InternetConnectionStateAction(isConnected))
                    }
                    logger.debug("isConnected: $isConnected")
                }
            })
    }

    /**
     * Returns false when there is no active network or its capabilities can't be read; any other
     * transport also counts as disconnected.
     */
    fun isConnected(connectivityManager: ConnectivityManager): Boolean {
        val network = connectivityManager.activeNetwork ?: return false

        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }
}
