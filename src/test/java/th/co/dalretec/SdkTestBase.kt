package th.co.dalretec

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Looper
import collector.StubCollector
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import androidx.lifecycle.ProcessLifecycleOwner
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.AfterClass
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import th.co.dalretec.connector.db.RealmSchema
import th.co.dalretec.constants.CollectionType
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.interfaces.DebugModeInterface
import th.co.dalretec.models.RecordInfoDebugMode
import th.co.dalretec.models.RecordInfoSourcesData

/** The app's part under Robolectric: the device's figures, the stub collector and the store. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun deviceAndStore() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 30 }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        collectorEvents
        store.deleteAll()
        // what lifecycle-process's manifest provider does in an app; Robolectric installs no providers
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    /** Starts the SDK as an app does, with the settings every send relies on. */
    fun startSdk(): RabbitData {
        val sdk = RabbitData.initializeInstance(app)
        RabbitData.setAPIKey("test-key")
        RabbitData.setTriggerCondition(0.0, 80.0, 30.0)
        RabbitData.setDataCollectionType(CollectionType.Event)
        RabbitData.setOfflineMode(false)
        RabbitData.setDeleteAfterSent(false)
        RabbitData.setLowStorage(1, 5)
        RabbitData.setRetryOnFailed(0)
        // the reserve fill runs once at start; tests begin once it is done
        await("reserve fill") { app.getSharedPreferences("reserveDB", 0).getBoolean("dummy", false) }
        return sdk
    }

    fun records(): List<RecordInfoSourcesData> = store.get()

    fun seed(eventName: String, status: StatusTicker, time: LocalDateTime = LocalDateTime.now()) =
        store.save(RecordInfoSourcesData().apply {
            this.eventName = eventName
            statusSent = status.name
            this.time = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
        }) { Thread.sleep(300) } // until the SDK's own realm instance sees the write

    /** The app's screen, shown and resumed: the process lifecycle resumes with it. */
    fun screen(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

    /** The screen pauses; the process lifecycle pauses 700 ms later, as in an app. */
    fun background(screen: ActivityController<Activity>) {
        screen.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** The session's stored state, as the SDK keeps it between runs. */
    fun sessionPrefs() = app.getSharedPreferences("session", 0)

    fun record(eventName: String) = records().firstOrNull { it.eventName == eventName }

    fun collected(): List<JSONObject> =
        Files.readAllLines(collectorEvents).filter { it.isNotBlank() }.map { JSONObject(it) }

    fun collected(eventName: String) = collected().filter { it.getString("event_name") == eventName }

    /** Runs the main looper, as an app's main thread does, until the condition holds. */
    fun await(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the record to be stored and reach the status. */
    fun awaitStatus(eventName: String, status: StatusTicker) =
        await("$eventName $status") { record(eventName)?.statusSent == status.name }

    /** A listener that keeps what it is told, set as the app's debug listener. */
    fun debugListener() = DebugListener().also { RabbitData.setDebugMode(it) }

    class DebugListener : DebugModeInterface {
        val statuses: MutableList<StatusTicker> = java.util.concurrent.CopyOnWriteArrayList()
        val errors: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
        var lists: List<List<RecordInfoDebugMode>> = listOf()

        override fun onStatusEventDebugMode(status: StatusTicker) { statuses.add(status) }
        override fun onDataOnChangeDebugMode(recordData: List<RecordInfoDebugMode>, recordDataFailed: List<RecordInfoDebugMode>,
                                             recordDataFinished: List<RecordInfoDebugMode>, recordDataSending: List<RecordInfoDebugMode>) {
            lists = listOf(recordData, recordDataFailed, recordDataFinished, recordDataSending)
        }
        override fun onErrorDebugMode(message: String) { errors.add(message) }
    }

    companion object {
        val store by lazy { RealmSchema() }

        /** Realm's native exit handler waits on its notifier thread: no realm may be open at exit. */
        @AfterClass @JvmStatic
        fun closeStore() {
            runCatching { RabbitData.close() } // a second close throws
            store.close()
            Thread.sleep(500)
        }

        val collectorEvents: Path by lazy {
            Files.createTempFile("collected", ".jsonl").also {
                StubCollector.start(System.getProperty("collector.keystore"), "changeit", it)
            }
        }
    }
}
