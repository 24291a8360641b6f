/*
 * Ends the shared RabbitData session when the app's task is removed, then stops itself.
 */
package th.co.dalretec.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import th.co.dalretec.RabbitData

class ClosingService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind; the service only works when started.
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        RabbitData.sharedInstance().sessionEnd()
        stopSelf()
    }
}
