// Storing and sending, no debug listener: uploads go to the production host. One class a job,
// as each test class starts the SDK in its own JVM.
package th.co.dalretec

import collector.StubCollector
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import th.co.dalretec.connector.RDCClient
import th.co.dalretec.constants.CollectionType
import th.co.dalretec.constants.StatusTicker

class EventSentTest : SdkTestBase() {
    @Test
    fun eventIsStoredAndSentAtOnce() {
        val sdk = startSdk()
        sdk.addEvent("purchase", "p-1", hashMapOf("sku" to "A7", "qty" to "2"))
        awaitStatus("purchase", StatusTicker.SUCCESSFULLY)

        val sent = collected("purchase").single()
        assertEquals("p-1", sent.getString("event_value"))
        assertEquals("A7", sent.getJSONObject("data_layer").getString("sku"))
        // With no debug listener set, the upload goes to the production host.
        assertEquals("api.collector.example", StubCollector.hosts.last())
    }
}

class UploadEventTest : SdkTestBase() {
    @Test
    fun uploadEventSendsEveryFailedRecord() {
        val sdk = startSdk()
        // Both Failed records are sent by one uploadEvent, and failed-2 reaches the collector only
        // once.
        seed("failed-1", StatusTicker.Failed)
        seed("failed-2", StatusTicker.Failed)
        sdk.uploadEvent()
        awaitStatus("failed-1", StatusTicker.SUCCESSFULLY)
        awaitStatus("failed-2", StatusTicker.SUCCESSFULLY)
        assertEquals(1, collected("failed-2").size)
    }
}

class RotationTest : SdkTestBase() {
    @Test
    fun rotationStoresAndItsJobSends() {
        val sdk = startSdk()
        RabbitData.setDataCollectionType(CollectionType.Rotation)
        sdk.addEvent("rotated", "")
        await("stored") { record("rotated") != null }
        Thread.sleep(500)
        // In Rotation mode a new event is stored as Failed and not sent at once.
        assertEquals(StatusTicker.Failed.name, record("rotated")!!.statusSent)

        RabbitData.setRotationTime(1) // restarts the job, whose first pass sends the Failed records
        awaitStatus("rotated", StatusTicker.SUCCESSFULLY)
        // The restarted job keeps running after its first pass.
        assertTrue(RDCClient.job!!.isActive)

        RabbitData.setDataCollectionType(CollectionType.Event)
        // Switching back to Event mode clears the rotation job to null.
        assertNull(RDCClient.job)
    }
}

class RetryTest : SdkTestBase() {
    @Test
    fun failedSendsAreRetriedAndOfflineModeCountsSendsAsFailed() {
        val sdk = startSdk()
        val listener = debugListener()
        RabbitData.setRetryOnFailed(2)
        // With an empty API key the collector refuses every send, and retry 2 gives one send plus
        // two retries, so three WAITING statuses.
        RabbitData.setAPIKey("")
        sdk.addEvent("refused", "")
        // the first send and two retries, each refused
        await("retries") { listener.statuses.count { it == StatusTicker.WAITING } == 3 && listener.statuses.last() == StatusTicker.Failed }
        Thread.sleep(500)
        assertEquals(3, listener.statuses.count { it == StatusTicker.WAITING })
        assertEquals(StatusTicker.Failed.name, record("refused")!!.statusSent)
        // Refused sends leave nothing with the collector, and the record ends Failed.
        assertTrue(collected("refused").isEmpty())

        store.deleteAll()
        RabbitData.setAPIKey("test-key")
        // In offline mode the collector accepts every send, yet each one counts as failed, so all
        // three attempts reach it and the record stays Failed.
        RabbitData.setOfflineMode(true)
        sdk.addEvent("offline", "")
        // accepted each time, counted failed each time
        await("retries") { collected("offline").size == 3 && listener.statuses.last() == StatusTicker.Failed }
        Thread.sleep(500)
        assertEquals(3, collected("offline").size)
        assertEquals(StatusTicker.Failed.name, record("offline")!!.statusSent)
    }
}

class DeleteAfterSentTest : SdkTestBase() {
    @Test
    fun sentRecordsAreDeletedWhenAsked() {
        val sdk = startSdk()
        // Once the send is collected, the record is removed from the store.
        RabbitData.setDeleteAfterSent(true)
        sdk.addEvent("deleted", "")
        await("sent") { collected("deleted").isNotEmpty() }
        await("deleted") { record("deleted") == null }
    }
}

class RetentionTest : SdkTestBase() {
    @Test
    fun onResumeSentRecordsPastTheRetentionDaysAreDeleted() {
        startSdk()
        // With retention at 30 days, only the sent record from 31 days ago should go; the Failed
        // one of the same age and the sent one from 29 days ago stay.
        RabbitData.setRetentionDays(30)
        seed("old-sent", StatusTicker.SUCCESSFULLY, LocalDateTime.now().minusDays(31))
        seed("old-failed", StatusTicker.Failed, LocalDateTime.now().minusDays(31))
        seed("new-sent", StatusTicker.SUCCESSFULLY, LocalDateTime.now().minusDays(29))

        // Showing the screen resumes the lifecycle, and the retention cleanup runs on resume.
        screen()
        await("retention") { record("old-sent") == null }
        assertTrue(record("old-failed") != null && record("new-sent") != null)
    }
}

class LowStorageTest : SdkTestBase() {
    @Test
    fun lowStorageBandDropsTheOldestOrSendsWithoutStoring() {
        val sdk = startSdk()
        // Seeded in this order, so "oldest" carries the earliest time.
        seed("oldest", StatusTicker.SUCCESSFULLY)
        seed("newer", StatusTicker.SUCCESSFULLY)
        seed("newest", StatusTicker.SUCCESSFULLY)
        // A band from 0 to Int.MAX_VALUE takes in any free storage, so adding an event drops the
        // oldest sent record.
        RabbitData.setLowStorage(0, Int.MAX_VALUE)
        sdk.addEvent("in-band", "")
        awaitStatus("in-band", StatusTicker.SUCCESSFULLY)
        assertNull(record("oldest"))
        assertTrue(record("newer") != null && record("newest") != null)

        // Free storage falls below this band, so the event is sent without being stored.
        RabbitData.setLowStorage(Int.MAX_VALUE - 1, Int.MAX_VALUE)
        sdk.addEvent("below-band", "")
        await("sent") { collected("below-band").isNotEmpty() }
        assertNull(record("below-band"))
    }
}
