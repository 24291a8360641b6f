/*
 * Polls until both location permissions are granted, then starts a shared tracker on the main
 * thread that keeps the latest fix. startUpdateLocation runs the polling coroutine,
 * lastKnownLocation registers a listener and starts tracking, and getLocation passes the stored
 * fix to a caller. All state lives in the companion object, so every caller shares it.
 */
package th.co.dalretec.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat

import fr.quentinklein.slt.LocationTracker
import fr.quentinklein.slt.ProviderError

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationTracking {

    companion object {

        /**
         * Handle to the polling coroutine, read by the coroutine itself to cancel it.
         */
        var job : Job? = null
        /**
         * While true, later posted blocks skip startListening; it is read and set only on the main
         * thread.
         */
        var isStart = false

        /**
         * Most recent fix from the tracker; stays null until onLocationFound first fires.
         */
        private var locations: Location? = null

        private val locationTracker = LocationTracker(5000, 100.0f)

        /**
         * Invokes the callback synchronously with the stored fix, which may be null.
         */
        fun getLocation(callback: (Location?) -> Unit) {
            callback.invoke(locations)
        }

        @SuppressLint("MissingPermission")
        fun lastKnownLocation(context: Context) {
            Handler(Looper.getMainLooper()).post {
                locationTracker.addListener(object : LocationTracker.Listener {
                    override fun onProviderError(providerError: ProviderError) {
                    }

                    override fun onLocationFound(location: Location) {
                        locations = location
                    }
                })
                if (!isStart) {
                    isStart = true
                    locationTracker.startListening(context)
                }
            }
        }

        fun startUpdateLocation(context: Context, updateTime: Long) {
            job = GlobalScope.launch {
                while (true){
                    // Once location permission is granted, hand over to the tracker and stop polling
                    if(ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                        // The cancel takes effect at the next suspension point: lastKnownLocation
                        // still runs, then the following delay throws CancellationException and
                        // the loop ends.
                        job?.cancel()
                        lastKnownLocation(context)
                    }
                    delay(updateTime)
                }
            }
            job?.start()
        }
    }

}
