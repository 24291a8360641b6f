/*
 * RDCClient stores tracked event records through a Realm-backed schema and uploads them as JSON
 * batches over HTTPS, marking each record WAITING, SUCCESSFULLY or Failed as it goes. All settings
 * live in companion-object fields filled by static setters, so every instance shares them.
 * recordEvent chooses to save, save then send, or send directly based on free storage; pushEvent
 * checks device thresholds, updates statuses, calls clientAPI and starts a bounded retry loop on
 * failure. In Rotation mode a background job resends Failed records periodically, and loadEvent
 * pushes the records grouped by status to the debug listener when one is set.
 */
package th.co.dalretec.connector

import android.annotation.SuppressLint
import android.content.Context
import android.os.StrictMode
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import th.co.dalretec.connector.db.DummySchema
import th.co.dalretec.connector.db.RealmSchema
import th.co.dalretec.constants.CollectionType
import th.co.dalretec.constants.Default
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.interfaces.DebugModeInterface
import th.co.dalretec.models.RecordInfoSourcesData
import th.co.dalretec.models.TriggerCondition
import th.co.dalretec.utils.Performance
import th.co.dalretec.utils.countDay

@SuppressLint("StaticFieldLeak")
class RDCClient(private var context: Context) : ViewModel() {

    init {
        // GlobalScope is not tied to the ViewModel, so this work keeps running after the ViewModel
        // is cleared.
        GlobalScope.launch {
            realmSchema.updateFlagStatus(StatusTicker.WAITING, StatusTicker.Failed)
            DummySchema().synDummyMemory(context)
        }

        // permitAll lifts StrictMode thread checks for the constructing thread, so disk or network
        // access made on it is not flagged.
        val policy: StrictMode.ThreadPolicy =
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }



    private fun certificateTrustHttp(): HostnameVerifier? {

        // Keep the platform's certificate and host name checks
        return HttpsURLConnection.getDefaultHostnameVerifier()
    }

    // returns true when the api answers 200 or 204
    private suspend fun clientAPI(jsonArray: JSONArray): Boolean {
        return coroutineScope {

            // This sets the process-wide default verifier, so it affects every HttpsURLConnection
            // in the process, not only this request.
            HttpsURLConnection.setDefaultHostnameVerifier(certificateTrustHttp())

            // The Boolean from the status comparison at the end of this block is the result of
            // clientAPI.
            withContext(Dispatchers.IO) {
                val api = "/v1/track/event/batch"
                // Setting any debug listener switches uploads to the staging host.
                val url = if (debugMode != null) {
                    //  Use url Staging
                    URL("https://api-staging.collector.example${api}")
                } else {
                    URL("https://api.collector.example${api}")
                }

                val httpURLConnection =
                    url.openConnection() as HttpURLConnection
                try {
                    httpURLConnection.requestMethod = "POST"
                    httpURLConnection.setRequestProperty("Content-Type", "application/json")
                    httpURLConnection.setRequestProperty("Accept", "application/json")
                    // apiKey stays at its initial value until setApiKey is called.
                    httpURLConnection.setRequestProperty("X-Api-Key", apiKey)
                    httpURLConnection.doInput = true
                    // doOutput must be true for the connection to accept a request body.
                    httpURLConnection.doOutput = true

                    val outputStreamWriter =
                        OutputStreamWriter(httpURLConnection.outputStream)
                    outputStreamWriter.write(jsonArray.toString())
                    outputStreamWriter.flush()
                    // Closing the writer ends the request body before responseCode is read.
                    outputStreamWriter.close()

                    // Any other status, including other 2xx codes such as 201, counts as a
                    // failure.
                    val statusCode = httpURLConnection.responseCode
                    statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT
                } finally {
                    // Releases the connection, also when the write or the response read throws
                    httpURLConnection.disconnect()
                }
            }
        }
    }

    // Scheduler job event Rotation every rotationTime minutes
    suspend fun rotationJobEvent() {
        // Outside Rotation mode, or with rotationTime 0 or less, nothing happens and any running
        // job is left as is.
        if (collectionType == CollectionType.Rotation && rotationTime > 0) {
            // The previous job is cancelled first; job sits in the companion, so this keeps one
            // rotation loop across all instances.
            endJobEvent()
            job = GlobalScope.launch {
                while (true) {
                    val recordData = realmSchema.getStatusSent(StatusTicker.Failed.name)
                    recoverRecordEvent(recordData)
                    // Converting to Long before multiplying avoids Int overflow; for example
                    // rotationTime 15 gives 15 * 1000 * 60 = 900000 ms.
                    delay(rotationTime.toLong() * 1000 * 60)
                }
            }
            // launch already starts the coroutine, so start() has no further effect here.
            job?.start()
        }
    }

    // Cancel Job Scheduler
    fun endJobEvent() {
        // Cancellation takes effect at the loop's next suspension point, such as delay.
        job?.cancel()
        job = null
    }

    // Save or send the record depending on the available storage
    suspend fun recordEvent(record: RecordInfoSourcesData) {
        // storageAvailable is read up to three times and may change between reads. With min 10 and
        // max 100, 50 takes this branch, 200 the next and 5 the last; if min exceeds max, this
        // branch can never match.
        if (Performance.storageAvailable(context) >= minMaxStorage.first && Performance.storageAvailable(
                context)
            <= minMaxStorage.second) {
            // save and Send
            realmSchema.deleteLatest()
            // The callback sends every record currently Failed, not just this one, on
            // viewModelScope, so the send is cancelled if the ViewModel is cleared.
            realmSchema.save(record) {
                val recordData = realmSchema.getStatusSent(StatusTicker.Failed.name)
                viewModelScope.launch {
                    pushEvent(recordData, true)
                }
            }
            Log.i(TAG, "Performance: IsStorage = true available >= ${minMaxStorage.first} and available <= ${minMaxStorage.second} M")
            debugMode?.onErrorDebugMode(
                "Performance: IsStorage = true available >= ${minMaxStorage.first} and available <= ${minMaxStorage.second} M")
            return
        } else if (Performance.storageAvailable(context) > minMaxStorage.second) {
            // save
            realmSchema.save(record) {
                // it!! throws a NullPointerException if the save callback passes null.
                if (it!!) {
                    if (collectionType == CollectionType.Event) {
                        //Send
                        val recordData =
                            realmSchema.getStatusSent(StatusTicker.Failed.name)
                        viewModelScope.launch {
                            pushEvent(recordData, false)
                        }
                    } else {
                        debugMode?.onStatusEventDebugMode(StatusTicker.Failed)
                        // In Rotation mode the saved record waits for the rotation job instead of
                        // being sent now.
                        loadEvent()
                    }
                }
            }
            return
        } else {
            // Send
            val recordData = arrayListOf<RecordInfoSourcesData>()
            recordData.add(record)
            // Here the record is sent as a one-element batch without being saved first.
            pushEvent(recordData, true)

            Log.i(TAG, "Performance: IsStorage = true available == 0 M")
            debugMode?.onErrorDebugMode("Performance: IsStorage = true available == 0 M")
        }
    }

    // Upload events that failed
    suspend fun uploadEvent() {
        // All Failed records go out in one batch; isSend true means an empty list would still be
        // posted, but the isNotEmpty check prevents that.
        val record = realmSchema.getStatusSent(StatusTicker.Failed.name)
        if (record.isNotEmpty()) {

            pushEvent(record, true)
        } else {
            Log.i(TAG, "Record is Empty")
            debugMode?.onErrorDebugMode("Record is Empty")
        }
    }

    // Recover Record event Failed
    private suspend fun recoverRecordEvent(record: List<RecordInfoSourcesData>) {
        // An empty list never reaches pushEvent, so the empty-record branch there is not triggered
        // by the rotation job.
        if (record.isNotEmpty() && collectionType == CollectionType.Rotation) {
            pushEvent(record)
        }
    }

    private suspend fun pushEvent(record: List<RecordInfoSourcesData>, isSend: Boolean = false) {

        // Each failed threshold check logs, reports Failed and refreshes the debug view, but
        // leaves the records' stored status unchanged.
        fun logError(message: String, debugMessage: String = message) {
            Log.i(TAG, message)
            debugMode?.onErrorDebugMode(debugMessage)
            debugMode?.onStatusEventDebugMode(StatusTicker.Failed)
            loadEvent()
        }

        // Checks run in order battery, memory, CPU, and the first hit returns; a threshold of 0 or
        // less disables its check, though Performance is still called.
        if (Performance.isLowBattery(
                context,
                triggerCondition.battery) && triggerCondition.battery > 0) {
            logError("Performance: isLowBattery = true")
            return
        }
        if (Performance.isLowMemory(context, triggerCondition.memory) && triggerCondition.memory > 0
        ) {
            logError("Performance: isLowMemory = true ", "Performance: isLowMemory = true")
            return
        }
        if (Performance.isLowCpu(triggerCondition.cpu) && triggerCondition.cpu > 0) {
            logError("Performance: isLowCpu = true")
            return
        }

        // The retry loop calls this with isSend false, so a retry that finds no Failed records
        // stops here instead of posting an empty array.
        if (record.isEmpty() && !isSend) {
            Log.d(TAG, "Sent is Failed  -> record is empty ")
            debugMode?.onStatusEventDebugMode(StatusTicker.Failed)
            realmSchema.updateStatus(record, StatusTicker.Failed)
            debugMode?.onErrorDebugMode("Sent is Failed  -> record is empty ")
            loadEvent()
            return
        }

        try {
            debugMode?.onStatusEventDebugMode(StatusTicker.WAITING)
            // Records are marked WAITING before the network call so the debug view can show
            // batches in flight.
            realmSchema.updateStatus(record, StatusTicker.WAITING)
            loadEvent()

            val recordCompact = realmSchema.toCompactMap(record)
            val jsonArray = JSONArray(recordCompact)

            val response = clientAPI(jsonArray)
            // With offlineMode on, the request is still sent but its result is treated as a
            // failure.
            if (response && !offlineMode) {
                //            send is successful
                debugMode?.onStatusEventDebugMode(StatusTicker.SUCCESSFULLY)
                realmSchema.updateStatus(record, StatusTicker.SUCCESSFULLY)
                Log.d(TAG, "Sent is Successful " + recordCompact.size)
                checkDeleteAfterSent(record)
            } else {
                //            send is Failed
                debugMode?.onStatusEventDebugMode(StatusTicker.Failed)
                realmSchema.updateStatus(record, StatusTicker.Failed)
                Log.d(TAG, "Sent is Failed or offlineMode is true ")
                debugMode?.onErrorDebugMode("Sent is Failed or offlineMode is true")
                checkRetryOnFailed()
            }
        } catch (e: Exception) {
            // Any exception from conversion or the network marks the whole batch Failed and starts
            // the retry loop the same way a bad status does.
            debugMode?.onErrorDebugMode(e.message.toString())
            debugMode?.onStatusEventDebugMode(StatusTicker.Failed)
            realmSchema.updateStatus(record, StatusTicker.Failed)
//            retry send, once the records are Failed again
            checkRetryOnFailed()

            Log.e(TAG, e.message.toString())
        }

        // loadEvent runs again after both outcomes so the debug listener sees the final statuses.
        loadEvent()
    }

    /**
     * Guards against nested retry loops: pushEvent calls checkRetryOnFailed on each failure, and
     * while a loop runs those calls return at once.
     */
    private var isRetryFailed = false

    // check delete event
    private suspend fun checkDeleteAfterSent(
        record: List<RecordInfoSourcesData>,
        isUpdate: Boolean = true,
    ) {
        coroutineScope {
            withContext(Dispatchers.Default) {
                // The only shown caller uses the default isUpdate, so deletion depends on
                // deleteAfterSent alone.
                if (deleteAfterSent && isUpdate) {
                    realmSchema.deleteAfterSent(record)
                }
            }
        }
    }

    // retry send
    @Synchronized
    private fun checkRetryOnFailed() {
        // @Synchronized locks this instance, so two concurrent failures cannot both see the flag
        // false and start two loops.
        if (!isRetryFailed) {
            isRetryFailed = true
            var retry = 0
            GlobalScope.launch {
                // retryOnFailed is read once per loop; with 3, the loop makes up to three
                // pushEvent calls, each reloading the current Failed records.
                val retryCount = retryOnFailed
                while (retry < retryCount) {
                    if (debugMode != null) {
                        // Without a debug listener the retries run back to back with no pause.
                        delay(2000)
                    }
                    val recordData = realmSchema.getStatusSent(StatusTicker.Failed.name)
                    pushEvent(recordData)
                    retry++
                }
                // Clearing the flag after the loop lets a later failure start a new loop.
                isRetryFailed = false
            }
        }
    }

    // check Retention Days
    private fun checkRetentionDays() {
        // Only SUCCESSFULLY records are aged out; with retentionDays 7, a record whose countDay is
        // 7 or more is deleted, and retentionDays 0 disables deletion.
        val record = realmSchema.getStatusSent(StatusTicker.SUCCESSFULLY.name)
        for (i in record.indices) {
            val countDays = record[i].time.countDay()
            if (countDays >= retentionDays && retentionDays != 0) {
                realmSchema.delete(record[i].id)
            }
        }
        loadEvent()
    }

    // load event
    @SuppressLint("SuspiciousIndentation")
    fun loadEvent() {
        // Without a debug listener this does nothing; otherwise it reads every record and splits
        // them by the statusSent name.
        if (debugMode != null) {
            val recordAll = realmSchema.get()
            val recordSuccessful =
                recordAll.filter { it.statusSent == StatusTicker.SUCCESSFULLY.name }
            val recordFailed = recordAll.filter { it.statusSent == StatusTicker.Failed.name }
            val recordWaiting = recordAll.filter { it.statusSent == StatusTicker.WAITING.name }

            debugMode?.onDataOnChangeDebugMode(
                realmSchema.toCompactDebugMode(recordAll),
                realmSchema.toCompactDebugMode(recordFailed),
                realmSchema.toCompactDebugMode(recordSuccessful),
                realmSchema.toCompactDebugMode(recordWaiting))
        }
    }


    // start the rotation job and clean up old events
    fun activityLifecycle() {
        // Rotation setup and retention cleanup run in the background, so the loadEvent below can
        // run before they finish.
        GlobalScope.launch {
            rotationJobEvent()
            checkRetentionDays()
        }
        loadEvent()
    }

    // Clear log event
    fun clearLogEvent() {
        // Deleting all records is allowed only while a debug listener is set.
        if (debugMode != null) {
            realmSchema.deleteAll()
            loadEvent()
        }
    }


    companion object {

        private val TAG = RDCClient::class.java.simpleName

        /**
         * Shared by all instances, so one client's rotation job can be cancelled by another's
         * endJobEvent or by close.
         */
        var job: Job? = null
        private var apiKey: String = ""

        // use in event collection mode Rotation
        private var collectionType: CollectionType = CollectionType.Event

        // set time rotation is min
        private var rotationTime: Int = Default.DEFAULT_ROTATION_TIME

        // set date retention Days
        private var retentionDays: Int = Default.DEFAULT_RETENTION_DAYS

        // retry send event
        private var retryOnFailed: Int = Default.DEFAULT_ON_FAILED

        // treat every send as failed
        private var offlineMode: Boolean = false

        // delete event after sent
        private var deleteAfterSent: Boolean = false

        /**
         * A non-null listener also selects the staging URL, adds the 2 s retry pause and enables
         * loadEvent and clearLogEvent.
         */
        private var debugMode: DebugModeInterface? = null

        private var triggerCondition: TriggerCondition = TriggerCondition()

        private var realmSchema: RealmSchema = RealmSchema()

        /**
         * Holds (min, max) in the units recordEvent compares against storageAvailable.
         */
        private var minMaxStorage: Pair<Int, Int> = Pair(Default.DEFAULT_MIN_STORAGE, Default.DEFAULT_MAX_STORAGE)

        fun setCollectionType(collectionType: CollectionType) {
            this.collectionType = collectionType
        }

        fun setApiKey(key: String) {
            apiKey = key
        }

        fun setRotationTime(min: Int) {
            rotationTime = min
        }

        fun setRetentionDays(day: Int) {
            retentionDays = day
        }

        fun setRetryOnFailed(time: Int) {
            retryOnFailed = time
        }

        fun setDeleteAfterSent(action: Boolean) {
            deleteAfterSent = action
        }

        // set minimum storage and maximum storage
        fun setLowStorage(min: Int, max: Int) {
            minMaxStorage = Pair(min, max)
        }

        fun setTriggerCondition(triggerCondition: TriggerCondition) {
            this.triggerCondition = triggerCondition
        }

        fun setOfflineMode(mode: Boolean) {
            offlineMode = mode
        }

        fun debugMode(debugMode: DebugModeInterface) {
            this.debugMode = debugMode
        }

        /**
         * This cancels the rotation job and closes the schema; a retry loop already running in
         * GlobalScope is not cancelled.
         */
        fun close() {
            job?.cancel()
            job = null
            realmSchema.close()
        }
    }
}
