// The README's example: Robolectric is the host, so this class does the app's part (application,
// process lifecycle, device figures, location permissions, the stub collector) and then calls the
// SDK as an app does. Run by `mvn -B -q -Pexample test`; not part of `mvn test`.
package th.co.dalretec.example

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import collector.StubCollector
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.co.dalretec.RabbitData
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.interfaces.DebugModeInterface
import th.co.dalretec.models.RecordInfoDebugMode

@RunWith(RobolectricTestRunner::class)
class RabbitDataExample {
    private var lists: List<List<RecordInfoDebugMode>> = listOf()

    /** The app's main thread at work for a while. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // what lifecycle-process's manifest provider does in an app, as the tests do it
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        // the app's version, as its manifest gives it
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "1.0"
            @Suppress("DEPRECATION") versionCode = 1
        }
        // the device: 4 GiB of memory, 3 free; location permissions granted
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 30 })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val events = Files.createTempFile("collected", ".jsonl")
        val collector = StubCollector.start(System.getProperty("collector.keystore"), "changeit", events)

        val sdk = RabbitData.initializeInstance(app)
        RabbitData.setAPIKey("example-key")
        RabbitData.setTriggerCondition(0.0, 80.0, 30.0) // no cpufreq readings here: cpu check off
        RabbitData.setDebugMode(object : DebugModeInterface {
            override fun onStatusEventDebugMode(status: StatusTicker) = println("debug status: $status")
            override fun onErrorDebugMode(message: String) = println("debug error: $message")
            override fun onDataOnChangeDebugMode(recordData: List<RecordInfoDebugMode>, recordDataFailed: List<RecordInfoDebugMode>,
                                                 recordDataFinished: List<RecordInfoDebugMode>, recordDataSending: List<RecordInfoDebugMode>) {
                lists = listOf(recordData, recordDataFailed, recordDataFinished, recordDataSending)
            }
        })
        runFor(1000)
        sdk.sessionStart()
        runFor(1000)
        sdk.addEvent("view_item", "sku-42")
        sdk.addEvent("add_to_cart", "sku-42", hashMapOf("price" to "129.00", "currency" to "THB"))
        runFor(1000)
        sdk.uploadEvent()
        runFor(1000)
        sdk.sessionEnd()
        runFor(3000)

        println("collector stored:")
        Files.readAllLines(events).forEach { println("  $it") }
        listOf("all", "failed", "finished", "sending").zip(lists).forEach { (name, list) ->
            println("debug list $name: ${list.map { "${it.eventName}(${it.statusSent})" }}")
        }
        RabbitData.close()
        collector.stop(0)
    }
}
