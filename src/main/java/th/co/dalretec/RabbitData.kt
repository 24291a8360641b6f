/*
 * Provides an analytics tracker as a process-wide singleton. The companion holds the
 * configuration, the Android context, the RDCClient that stores and uploads records, and the
 * SessionService, while one RabbitData instance builds and records events. initializeInstance must
 * run first: it stores the context that the init block and all record-building helpers read, then
 * creates the client and the session. Each event or session record is built by installRecordInfo,
 * which runs four fillers concurrently on a fresh RecordInfoSourcesData, and is then passed to
 * RDCClient.recordEvent. Process pause and resume, plus callbacks from SessionService into the
 * companion, start and end sessions around periods of inactivity.
 */
package th.co.dalretec

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beust.klaxon.Klaxon
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import th.co.dalretec.connector.RDCClient
import th.co.dalretec.constants.CollectionType
import th.co.dalretec.constants.Default
import th.co.dalretec.interfaces.DebugModeInterface
import th.co.dalretec.interfaces.SessionListener
import th.co.dalretec.interfaces.SessionTerminateListener
import th.co.dalretec.models.RecordInfoSourcesData
import th.co.dalretec.models.TriggerCondition
import th.co.dalretec.service.ClosingService
import th.co.dalretec.service.LocationService
import th.co.dalretec.service.SessionService
import th.co.dalretec.utils.ResolutionDisplay.Companion.windowsSize
import th.co.dalretec.utils.getDateTime

@SuppressLint("StaticFieldLeak" , "MissingPermission")
open class RabbitData : ViewModel(), DefaultLifecycleObserver {

    /**
     * Holds the state that every instance shares. initializeInstance passes this object to
     * SessionService as both listeners, so the session timers report back here.
     */
    companion object : SessionListener, SessionTerminateListener {
        private val TAG: String = RabbitData::class.java.simpleName
        private var context: Context? = null
        internal var client: RDCClient? = null
        internal var sharedInstance: RabbitData? = null
        internal var memberId: String = ""
        private var sso_id: String? = null
        internal var consent: Any? = null
        /**
         * A flag that must be on before getAdvertisingId will fetch an id.
         */
        private var advertisingId: Boolean = false
        private var debugMode: DebugModeInterface? = null
        internal var session: SessionService? = null
        /**
         * Keeps the latest coordinates and maid across calls. putLocationInfo and getAdvertisingId
         * write it, and sessionEnd reads its maid.
         */
        internal var recordLast: RecordInfoSourcesData = RecordInfoSourcesData()

        /**
         * Called by the session timer. On expiry a fresh session is started, which records a
         * session_start event.
         */
        override fun onSessionCountDown(isExpire: Boolean) {
            if (isExpire){
                sharedInstance?.sessionStart()
            }
        }

        /**
         * Ends the session at the reported time, not at the current time, after a 300 ms pause. A
         * null time does nothing. sessionEnd returns as soon as its work is launched, so the
         * inactivity stamp is cleared before the end record is written.
         */
        override fun onTerminateLast( time: LocalDateTime?) {
            time?.let {
                GlobalScope.launch(){
                    delay(300)
                    sharedInstance!!.sessionEnd(time)
                    session!!.endSessionInactivityExpire()
                }
            }
        }

        fun setAPIKey(apiKey: String){
            RDCClient.setApiKey(apiKey)
        }
        fun setMemberId(memberId: String){
            this.memberId = memberId
        }
        fun setSsoId(sso_id : String){
            this.sso_id = sso_id
        }
        /**
         * Besides storing the interval, this restarts the client's rotation job. Before
         * initializeInstance the client is null, so only the setting is stored.
         */
        fun setRotationTime(min: Int){
            RDCClient.setRotationTime(min)
            GlobalScope.launch(){
                client?.rotationJobEvent()
            }
        }
        /**
         * Rotation starts the client's rotation job; any other type ends it.
         */
        fun setDataCollectionType( collectionType: CollectionType){
            RDCClient.setCollectionType(collectionType)
            if(collectionType == CollectionType.Rotation){
                GlobalScope.launch(){
                    client?.rotationJobEvent()
                }
            }else{
                client?.endJobEvent()
            }
        }
        fun setRetentionDays( day: Int){
            RDCClient.setRetentionDays(day)
        }
        fun setRetryOnFailed(time: Int){
            RDCClient.setRetryOnFailed(time)
        }

        fun setOfflineMode(mode : Boolean){
            RDCClient.setOfflineMode(mode)
        }
        fun setDeleteAfterSent( action: Boolean ){
            RDCClient.setDeleteAfterSent(action)
        }

        fun setTriggerCondition(cpu: Double, memory: Double,battery:Double){
            RDCClient.setTriggerCondition(TriggerCondition( cpu = cpu, memory = memory, battery = battery))
        }
        /**
         * Session settings are forwarded to the SessionService, so calls made before
         * initializeInstance have no effect. RDCClient settings, by contrast, are static and can
         * be set at any time.
         */
        fun setSessionExpired(expired : Int){
            session?.setSessionExpired(expired)
        }
        fun setSessionAutoExpired(expired: Int){
            session?.setSessionAutoExpired(expired)
        }
        fun setLowStorage(min: Int, max: Int){
            RDCClient.setLowStorage(min, max)
        }
        /**
         * consent is typed Any?, but the location and advertising id rules read it either as null
         * or as a Boolean.
         */
        fun setConsent(consent : Any?){
            this.consent = consent
        }
        fun setAdvertisingId(advertisingId: Boolean){
            this.advertisingId = advertisingId
        }
        fun setDebugMode(debugMode: DebugModeInterface){
            this.debugMode = debugMode
            RDCClient.debugMode(debugMode)
        }
        /**
         * The instance is checked again under the lock. When none exists, a new NullRabbitData is
         * returned each time and is not stored, so initializeInstance still creates the real
         * instance later.
         */
        fun sharedInstance() : RabbitData{
            return  sharedInstance ?: synchronized(this){
                sharedInstance ?: run {
                    Log.w(TAG, "sharedInstance is not initialized.")
                    NullRabbitData()
                }
            }
        }
        /**
         * The context is stored before RabbitData() runs, because its init block reads it to
         * register lifecycle observation and start services. The client and session are created
         * after that constructor. A second call returns the first instance and only replaces the
         * stored context.
         */
        fun initializeInstance( context: Context ) : RabbitData{
            this.context = context
            return sharedInstance ?: synchronized(this){
                RabbitData().also {
                    client = RDCClient( context )
                    session = SessionService(context, this, this)
                    sharedInstance = it
                }
            }
        }
        /**
         * Only sharedInstance and context are cleared, and that instance stops observing the
         * process lifecycle; client and session keep their values.
         */
        fun close(){
            RDCClient.close()
            sharedInstance?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
            sharedInstance = null
            context = null
        }
    }

    /**
     * When no context is stored, no observer or service is set up, so onPause and onResume never
     * fire for this instance.
     */
    init {
        if (context != null){
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            context!!.startService(Intent(context, ClosingService::class.java))
            LocationService.startUpdateLocation(context!!, 3000L)
        }
    }

    //Add Event
    open fun addEvent(event_name: String, event_value: String) {
        this.addEvent(event_name, event_value, null);
    }

    /**
     * The record is built on a background coroutine, so the call returns at once. custom_events,
     * when given, is serialized to JSON into dataLayer. With a null client nothing is recorded.
     */
    open fun addEvent(event_name: String, event_value: String, custom_events: HashMap<String, String>?) {
        GlobalScope.launch(){
            val record = installRecordInfo()
            record.eventName = event_name
            record.eventValue = event_value
            custom_events?.let {
                record.dataLayer = Klaxon().toJsonString(it)
            }
            client?.recordEvent(record = record)
        }
    }


    // Event Upload
    open fun uploadEvent(){
        // Asynchronous: the upload runs on a background coroutine.
        GlobalScope.launch() {
            client?.uploadEvent()
        }
    }

    /**
     * Unlike uploadEvent, this and clearEventAll run on the caller's thread.
     */
    fun loadEvent(){
        client?.loadEvent()
    }

    fun clearEventAll(){
        client?.clearLogEvent()
    }

    //Session ----------------------------------------------------------------------------------------------

    // Start Session

    open fun sessionStart( ){
        GlobalScope.launch(Dispatchers.IO) {
            // The record is built before session.start, so putAppInfo reads the old session id.
            // The sessionID assignment below replaces it with the new one.
            val record = installRecordInfo()
            session!!.start()
            record.sessionID = session?.getId().toString()
            record.eventName = "session_start"
            record.sessionEvent = "start"
            // The pattern joins date and time with a colon: year-month-day:hour:minute:second.
            record.time = getDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
            client?.recordEvent(record = record)
            // job check session expire
            session!!.startJobCheckSessionExpire()
        }
    }

    // End Session

    open fun sessionEnd( time: LocalDateTime  = getDateTime() ){

        // Without an active session, an end records nothing.
        if( !session!!.hasSession() ){ return; }
            // Off the main thread: installRecordInfo fetches the advertising id, which blocks.
            viewModelScope.launch(Dispatchers.IO) {
                val record = installRecordInfo()
                record.eventName = "session_end"
                record.sessionEvent =  "end"
                // Copies the maid that the last advertising id lookup left in recordLast.
                record.maid = recordLast.maid
                record.time = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
                // Two ends may both pass the check above: only the first finishes and records.
                synchronized(session!!) {
                    if (!session!!.hasSession()) return@launch
                    session!!.finish()
                }
                // The record is stored only after the session has been finished.
                client?.recordEvent(record = record)
            }

    }

    /**
     * The four fillers run as child coroutines on the caller's dispatcher and write separate
     * fields of the same record. coroutineScope returns only after all of them have completed.
     * putLocationInfo writes coordinates only from inside LocationService's callback.
     */
    private suspend fun installRecordInfo() : RecordInfoSourcesData{
        val record = RecordInfoSourcesData()
        coroutineScope(){
            launch { putAppInfo(record) }
            launch { getAdvertisingId(record) }
            launch { putLocationInfo(record) }
            launch { putMemberInfo(record) }
        }
        return record
    }

    internal fun putMemberInfo( trackData: RecordInfoSourcesData ){
        trackData.memberID = memberId;
        // An unset sso_id becomes the text "null" through toString.
        trackData.ssoID = sso_id.toString();
    }
    internal fun putAppInfo( trackData: RecordInfoSourcesData ){
        // Any exception, such as a missing context, is logged and leaves the record with only the
        // fields set before it.
        try {
            val sharedPreferences = getSharedPreference( context!! )!!
            val packageManager = context!!.packageManager
            val pkgInfo = packageManager.getPackageInfo(context!!.packageName, 0)
            val currentVersion: String? = pkgInfo.versionName
            val currentBuild = pkgInfo.versionCode
            // Four stored strings track versions. The CURRENT keys hold the build seen last, and
            // the VERSION and BUILD keys hold the build before it.
            val previousVersion = sharedPreferences.getString(Default.SHARED_PREF_VERSION_KEY, null)
            val previousBuild = sharedPreferences.getString(Default.SHARED_PREF_BUILD_KEY, null)
            val currentPreviousVersion = sharedPreferences.getString(Default.SHARED_PREF_CURRENT_VERSION_KEY, null)
            val currentPreviousBuild = sharedPreferences.getString(Default.SHARED_PREF_CURRENT_BUILD_KEY, null)

            trackData.sdkVersion =  Default.KEY_VERSION
            trackData.osType = Default.KEY_OS_TYPE
            trackData.touchPoint = Default.KEY_TOUCH_POINT
            trackData.localeCountry = Locale.getDefault().getCountry()
            trackData.localeLang = Locale.getDefault().getLanguage()
            trackData.appVer = "$currentVersion"
            trackData.appVerNum = "$currentBuild"
            trackData.osVer = Build.VERSION.RELEASE
            val displayMode = context!!.windowsSize()
            // Width and height joined by x, for example "1080x2400".
            trackData.display = "${displayMode.physicalWidth}x${displayMode.physicalHeight}"
            trackData.device = Build.DEVICE
            trackData.model = Build.MODEL
            trackData.brandName = Build.BRAND
            trackData.board = Build.BOARD
            trackData.globalID = getUUID()


            // Every record built while a session is active gets sessionEvent "start". sessionStart
            // and sessionEnd overwrite it.
            if (session!!.hasSession()) {
                trackData.sessionEvent = "start"
            }

            trackData.prevAppVer = "$previousVersion"
            trackData.prevAppVerNum = "$previousBuild"
            trackData.sessionID = session!!.getId() ?: ""

            // A mismatch means the app has changed build, or this is the first run. Example: the
            // stored current build is "41" and the running build is 42. The record gets
            // prevAppVerNum "41", and the stored values become current "42" and previous "41", so
            // later records still report "41" from the previous keys. On a first run the stored
            // values are null, and both prev fields become the text "null".
            if (currentPreviousBuild != "$currentBuild") {
                trackData.prevAppVer = "$currentPreviousVersion"
                trackData.prevAppVerNum = "$currentPreviousBuild"

                val editor = sharedPreferences.edit()
                editor.putString(Default.SHARED_PREF_CURRENT_BUILD_KEY, "$currentBuild")
                editor.putString(Default.SHARED_PREF_CURRENT_VERSION_KEY, "$currentVersion")
                editor.putString(Default.SHARED_PREF_BUILD_KEY, "$currentPreviousBuild")
                editor.putString(Default.SHARED_PREF_VERSION_KEY, currentPreviousVersion)
                editor.apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get package information", e)
        }
    }

    @SuppressLint("MissingPermission")
    fun putLocationInfo(trackData: RecordInfoSourcesData) {
        // Only a non-null location changes the record; otherwise recordLast's coordinates stay
        // empty and trackData is untouched. Real coordinates are used when consent is true, or
        // when consent is null and memberId is empty; every other case writes "00.00". recordLast
        // gets the same values, so onPause, which passes recordLast itself, refreshes it.
        LocationService.getLocation { location ->
            recordLast.latitude = ""
            recordLast.longitude = ""
            if (memberId.length == 0 && consent == null && location != null) {
                recordLast.latitude = location.latitude.toString()
                recordLast.longitude = location.longitude.toString()

                trackData.latitude = location.latitude.toString()
                trackData.longitude = location.longitude.toString()
            } else if (memberId.length > 0 && consent == null && location != null) {
                recordLast.latitude = "00.00"
                recordLast.longitude = "00.00"

                trackData.latitude = recordLast.latitude
                trackData.longitude = recordLast.longitude
            } else if (memberId.length > 0 && consent != null && location != null && !(consent as Boolean)) {
                recordLast.latitude = "00.00"
                recordLast.longitude = "00.00"

                trackData.latitude = recordLast.latitude
                trackData.longitude = recordLast.longitude
            } else if (memberId.length == 0 && consent != null && location != null && !(consent as Boolean)) {
                recordLast.latitude = "00.00"
                recordLast.longitude = "00.00"

                trackData.latitude = recordLast.latitude
                trackData.longitude = recordLast.longitude
            } else if (memberId.length == 0 && consent != null && location != null && consent as Boolean) {
                recordLast.latitude = location.latitude.toString()
                recordLast.longitude = location.longitude.toString()

                trackData.latitude = location.latitude.toString()
                trackData.longitude = location.longitude.toString()
            } else if (memberId.length > 0 && consent != null && location != null && consent as Boolean) {
                recordLast.latitude = location.latitude.toString()
                recordLast.longitude = location.longitude.toString()

                trackData.latitude = location.latitude.toString()
                trackData.longitude = location.longitude.toString()
            }


        }


    }

    /**
     * The id is fetched when advertisingId is on and either consent is true, or consent is null
     * and memberId is empty. With the flag off, maid is empty; any other combination gets the
     * fixed string below. A failed fetch is only logged, so recordLast keeps the maid from an
     * earlier call, and that maid is then copied into trackData. The fetch blocks, so callers run
     * this off the main thread.
     */
    internal fun getAdvertisingId( trackData: RecordInfoSourcesData ) {
        if( !advertisingId ){
            recordLast.maid = ""
        }
       else if (memberId.length == 0 && consent == null && advertisingId) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
                recordLast.maid = adInfo.id.toString()
            } catch (e: Exception) {
                Log.d(TAG, "getAdvertisingId is Failed.")
            }
        } else if (memberId.length  == 0 && consent == null && advertisingId) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
                recordLast.maid = adInfo.id.toString()
            } catch (e: Exception) {
                Log.d(TAG, "getAdvertisingId is Failed.")
            }
        } else if (memberId.length > 0 && consent != null && consent as Boolean && advertisingId) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
                recordLast.maid = adInfo.id.toString()
            } catch (e: Exception) {
                Log.d(TAG, "getAdvertisingId is Failed.")
            }
        } else if (memberId.length == 0 && consent != null) {
            if (consent as Boolean && advertisingId) {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
                    recordLast.maid = adInfo.id.toString()
                } catch (e: Exception) {
                    Log.d(TAG, "getAdvertisingId is Failed.")
                }
            } else {
                recordLast.maid = "000000-0000-0000-0000-000000000000"
            }
        } else {
            recordLast.maid = "000000-0000-0000-0000-000000000000"
        }
        trackData.maid = recordLast.maid
    }

    /**
     * Open so that subclasses can return another store. The version keys and the UUID all live in
     * it.
     */
    open fun getSharedPreference( context: Context ): SharedPreferences? {
        return context.getSharedPreferences(Default.SHARED_PREF_NAME, Context.MODE_PRIVATE)
    }
    /**
     * Generates a random id once and keeps it in shared preferences, so every record from this
     * install carries the same globalID. The read-and-create runs under one lock, so two
     * concurrent record builds on this instance cannot both see null and store different ids.
     */
    private fun getUUID(): String {
        val sharedPreferences = getSharedPreference( context!! )!!
        return synchronized(this) {
            var uuid = sharedPreferences.getString(Default.SHARED_PREF_KEY_UUID, null)
            if (uuid == null) {
                uuid = UUID.randomUUID().toString()
                sharedPreferences.edit().putString(Default.SHARED_PREF_KEY_UUID, uuid).apply()
            }
            uuid
        }
    }

    /**
     * When the process goes to the background, recordLast's coordinates are refreshed and the
     * session's inactivity timer starts; onResume checks that timer.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        putLocationInfo(recordLast)
        session?.startSessionInactivityExpire()
    }

    /**
     * After a 500 ms delay, the inactivity check runs. If it reports expiry, the old session is
     * ended at the reported time, and a new one starts 500 ms later. Otherwise, the pause stamp is
     * cleared, and a new session starts only when checkSessionExpire reports true.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        client?.activityLifecycle()
        session!!.startJobCheckSessionExpire()
        GlobalScope.launch(){
            delay(500)
            session?.checkJobSessionInactivityExpire{ expire , time ->
                if(expire ){
                    GlobalScope.launch(){
                        // sessionEnd returns as soon as its work is launched. The 500 ms delay is
                        // the only spacing between that work's finish and the new session's start.
                        sessionEnd(time!!)
                        delay(500)
                        sessionStart()
                    }
                }else{
                    // the pause is over: the next pause gets its own stamp
                    session?.endSessionInactivityExpire()
                    session?.checkSessionExpire {
                        // Null counts as false: only true starts a session.
                        if(it != true) return@checkSessionExpire
                        GlobalScope.launch(){
                            sessionStart()
                        }
                    }
                }
            }
        }
    }
}
