/*
 * Tracks the device's default network as a type string (wifi, cellular or none) plus a metered
 * flag, and reports changes to onChanged. start seeds both the current and delivered snapshots
 * from the active network before registering the default-network callback, so an initial callback
 * that matches the seed is not reported. Callback events only overwrite current and reschedule a
 * main-looper runnable, so a burst of events yields one delivery. state reads current without any
 * system query, while wifiProperties queries ConnectivityManager on each call and returns an empty
 * dictionary until start has set manager.
 */
package com.cydanix.alfred.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.godotengine.godot.Dictionary

/**
 * Live network observer. Alfred registers once via [start]; thereafter
 * [state] is in-memory and zero-I/O, Wi-Fi's link/network properties are
 * queried on demand, and Android's connectivity callback is the source.
 */
class NetworkMonitor(private val onChanged: (String, Boolean) -> Unit) {

    private var manager: ConnectivityManager? = null
    private val handler = Handler(Looper.getMainLooper())

    // Debounced delivery: reports the latest state only if it differs from
    // the one last delivered.
    private val report = Runnable {
        // current is read once, so the compared and delivered type and metered flag come from the
        // same snapshot.
        val snapshot = current
        if (!snapshot.same(delivered)) {
            delivered = snapshot
            onChanged(snapshot.type, snapshot.metered)
        }
    }

    @Volatile private var current = State(TYPE_NONE, false)
    private var delivered = current

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            update(stateOf(capabilities))

        override fun onLost(network: Network) = update(State(TYPE_NONE, false))
    }

    fun start(context: Context) {
        // A second call returns here, so the callback is not registered twice.
        if (manager != null) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager = cm
            val active = cm.activeNetwork
            val snapshot = stateOf(active?.let { cm.getNetworkCapabilities(it) })
            current = snapshot
            // Matching delivered to the seed keeps the first report from echoing the state Alfred
            // can already read through state().
            delivered = snapshot
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Throwable) {
            Log.w("AlfredPlatform", "network: monitor not started: $e")
        }
    }

    private fun update(state: State) {
        current = state
        // Each event pushes delivery back by DEBOUNCE_MS: events at 0 ms and 300 ms produce one
        // report at 800 ms, carrying the later state.
        handler.removeCallbacks(report)
        handler.postDelayed(report, DEBOUNCE_MS)
    }

    private fun stateOf(capabilities: NetworkCapabilities?): State {
        if (capabilities == null) return State(TYPE_NONE, false)
        // Only a cellular network with no Wi-Fi or Ethernet transport counts as cellular; every
        // other network, including Ethernet-only, is reported as wifi.
        val cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val type = if (cellular) TYPE_CELLULAR else TYPE_WIFI
        // A network counts as metered whenever it lacks the NOT_METERED capability.
        val metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return State(type, metered)
    }

    fun state(): Dictionary = Dictionary().apply {
        val snapshot = current
        put("type", snapshot.type)
        put("metered", snapshot.metered)
    }

    // Current Wi-Fi IPv4 interface properties, only for an unmetered Wi-Fi
    // network; otherwise the dictionary stays empty.
    fun wifiProperties(): Dictionary = Dictionary().apply {
        val cm = manager ?: return@apply
        val network = cm.activeNetwork ?: return@apply
        val caps = cm.getNetworkCapabilities(network) ?: return@apply
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        ) return@apply
        val props = cm.getLinkProperties(network) ?: return@apply

        // Takes the first IPv4 link address and keeps its prefix length as a Long, such as 24 for
        // a /24 network.
        val address = props.linkAddresses.firstNotNullOfOrNull { linkAddress ->
            val host = linkAddress.address?.hostAddress
            if (!host.isIPv4()) return@firstNotNullOfOrNull null
            host to linkAddress.prefixLength.toLong()
        }
        val gateway = props.routes.firstNotNullOfOrNull { route ->
            if (!route.isDefaultRoute) return@firstNotNullOfOrNull null
            route.gateway?.hostAddress.takeIf { it.isIPv4() }
        } ?: ""
        val dns = props.dnsServers.mapNotNull { it?.hostAddress }.filter { it.isIPv4() }.toTypedArray()

        put("address", address?.first ?: "")
        // -1 marks that no IPv4 address was found.
        put("prefix_length", address?.second ?: -1L)
        put("gateway", gateway)
        put("dns_servers", dns)
        put("domains", props.domains ?: "")
    }

    /**
     * Any non-empty string without a colon counts as IPv4, so IPv6 literals are filtered out.
     */
    private fun String?.isIPv4(): Boolean = this != null && isNotEmpty() && indexOf(':') < 0

    /**
     * Plain class, so comparison goes through same rather than equals.
     */
    private class State(val type: String, val metered: Boolean) {
        fun same(other: State) = type == other.type && metered == other.metered
    }

    companion object {
        const val TYPE_WIFI = "wifi"
        const val TYPE_CELLULAR = "cellular"
        const val TYPE_NONE = "none"
        private const val DEBOUNCE_MS = 500L
    }
}
