/*
 * Two Robolectric test classes built on SdkTestBase, each starting the SDK with startSdk and
 * installing a recording DebugListener, then polling with await, which idles the main looper until
 * the listener or the store shows the expected state. DebugModeTest follows one event through the
 * listener: the empty-store error, the status sequence, the four record lists after loadEvent, and
 * a cleared store. TriggerTest sets battery and memory figures on the shadow device and varies the
 * trigger thresholds to see which send is held back as Failed and which one goes out.
 */
package th.co.dalretec

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import collector.StubCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import th.co.dalretec.constants.StatusTicker

class DebugModeTest : SdkTestBase() {
    @Test
    fun listenerGetsStatusesListsAndErrorsAndUploadsGoToStaging() {
        val sdk = startSdk()
        val listener = debugListener()
        // deviceAndStore emptied the store before the test, so this upload has no records and the
        // listener is expected to get the "Record is Empty" error.
        sdk.uploadEvent()
        await("empty report") { "Record is Empty" in listener.errors }

        sdk.addEvent("debugged", "")
        await("sent") { StatusTicker.SUCCESSFULLY in listener.statuses }
        // The statuses are exactly WAITING then SUCCESSFULLY, so the earlier empty upload reported
        // an error but added no status.
        assertEquals(listOf(StatusTicker.WAITING, StatusTicker.SUCCESSFULLY), listener.statuses)
        // With a debug listener set, the upload reaches the staging host; EventSentTest, which has
        // no listener, expects the production host instead.
        assertEquals("api-staging.collector.example", StubCollector.hosts.last())

        // lists changes only when onDataOnChangeDebugMode is called, so each poll calls loadEvent
        // again; index 2 is the finished list, given the order recordData, failed, finished,
        // sending.
        await("lists") { sdk.loadEvent(); listener.lists[2].isNotEmpty() }
        val (all, failed, finished, sending) = listener.lists.map { list -> list.map { it.eventName } }
        assertEquals(listOf("debugged"), all)
        assertEquals(listOf("debugged"), finished)
        assertTrue(failed.isEmpty() && sending.isEmpty())

        // After clearEventAll the store is polled until it is empty, and the listener's "all" list
        // is expected to be empty as well.
        sdk.clearEventAll()
        await("cleared") { records().isEmpty() }
        assertTrue(listener.lists[0].isEmpty())
    }
}

class TriggerTest : SdkTestBase() {
    private data class Case(val name: String, val battery: Int, val availMemory: Long, val cpu: Double, val report: String)

    /**
     * Battery is a level out of a scale of 100, and memory is MiB out of 100 MiB total, so both
     * arguments read as percentages: device(10, 5L) means 10% battery and 5% memory free.
     */
    private fun device(battery: Int, availMemory: Long) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 100L shl 20; availMem = availMemory shl 20 }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
    }

    @Test
    fun lowBatteryMemoryOrCpuHoldTheSendBackUnlessTheirThresholdIsZero() {
        val sdk = startSdk()
        val listener = debugListener()
        // name, battery %, available memory %, cpu threshold (memory 80, battery 30), report
        val cases = listOf(
            Case("battery", 10, 50L, 0.0, "Performance: isLowBattery = true"),
            Case("memory", 90, 5L, 0.0, "Performance: isLowMemory = true"),
            // no cpufreq readings here: the code counts that as a busy cpu
            Case("cpu", 90, 50L, 90.0, "Performance: isLowCpu = true"))
        // Each case resets the device and the thresholds and clears earlier errors, so the await
        // matches only this case's report.
        for ((name, battery, memory, cpu, report) in cases) {
            device(battery, memory)
            // Memory 80 and battery 30 stay fixed: 10% battery is reported low, and 5 MiB free of
            // 100 is reported low memory while 50 is not.
            RabbitData.setTriggerCondition(cpu, 80.0, 30.0)
            listener.errors.clear()
            sdk.addEvent("held-$name", "")
            await("$name report") { report in listener.errors }
            // A held event is stored with Failed status and never reaches the collector.
            assertEquals(name, StatusTicker.Failed.name, record("held-$name")!!.statusSent)
            assertTrue(name, collected("held-$name").isEmpty())
        }

        // The worst device of all the cases, yet with every threshold at 0 no check holds the
        // send, so the record reaches SUCCESSFULLY.
        device(10, 5L)
        RabbitData.setTriggerCondition(0.0, 0.0, 0.0)
        sdk.addEvent("unchecked", "")
        awaitStatus("unchecked", StatusTicker.SUCCESSFULLY)
    }
}
