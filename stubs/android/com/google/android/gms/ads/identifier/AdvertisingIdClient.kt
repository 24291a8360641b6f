// Plain stand-in for Google Play services' advertising-id client, which is not here and is not
// rebuilt: the id is one random UUID kept for the process.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
    class Info(val id: String?)

    companion object {
        private val info = Info(UUID.randomUUID().toString())

        fun getAdvertisingIdInfo(context: Context): Info = info
    }
}
