// Stand-in for the location-tracker library that the host app brings (no registry serves it): it
// asks android.location.LocationManager for updates from each enabled provider and hands every fix
// to its listeners.
package fr.quentinklein.slt

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Leaves out the passive provider and delivers fixes on the main looper; listeners hear errors
 * only if added before startListening, when no provider is enabled or a request throws
 * SecurityException.
 */
class LocationTracker(private val minTime: Long, private val minDistance: Float) {

    interface Listener {
        fun onLocationFound(location: Location)
        fun onProviderError(providerError: ProviderError)
    }

    private val listeners = mutableListOf<Listener>()

    private val locationListener = LocationListener { location -> listeners.forEach { it.onLocationFound(location) } }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @SuppressLint("MissingPermission")
    fun startListening(context: Context) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
        if (providers.isEmpty()) {
            listeners.forEach { it.onProviderError(ProviderError("No location provider is enabled")) }
        }
        for (provider in providers) {
            try {
                manager.requestLocationUpdates(provider, minTime, minDistance, locationListener, Looper.getMainLooper())
            } catch (e: SecurityException) {
                listeners.forEach { it.onProviderError(ProviderError("$provider: ${e.message}")) }
            }
        }
    }
}
