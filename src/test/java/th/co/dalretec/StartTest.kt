/*
 * Tests startup and shutdown of the shared instance. Before initializeInstance, sharedInstance is
 * a NullRabbitData, and its calls store nothing. Startup returns one shared instance, follows the
 * process lifecycle, starts ClosingService and the location job, marks a record left WAITING as
 * Failed and leaves no Dummy records. After close, the null instance is back: the rotation job is
 * cancelled, lifecycle changes are ignored, and nothing new is stored or sent.
 */
package th.co.dalretec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import th.co.dalretec.connector.RDCClient
import th.co.dalretec.constants.CollectionType
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.service.ClosingService
import th.co.dalretec.service.LocationService

class StartTest : SdkTestBase() {
    @Test
    fun beforeStartNothingIsRecordedThenStartStoresEventsOfTheSession() {
        val before = RabbitData.sharedInstance()
        assertTrue(before is NullRabbitData)
        before.sessionStart()
        before.addEvent("ignored", "")
        before.uploadEvent()
        before.sessionEnd()
        // Seeded before start, as a record that an earlier run left waiting.
        seed("left-waiting", StatusTicker.WAITING)

        val sdk = startSdk()
        // A second initializeInstance returns the same instance as the first.
        assertTrue(RabbitData.sharedInstance() === sdk && RabbitData.initializeInstance(app) === sdk)
        // observes the process lifecycle: going to the background stamps the pause
        background(screen())
        assertTrue(sessionPrefs().contains("sessionInactivityTime"))
        assertEquals(ClosingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(LocationService.job!!.isActive)
        // The record left WAITING becomes Failed after startup.
        awaitStatus("left-waiting", StatusTicker.Failed)
        // Once the reserve fill is done, no Dummy records remain in the store.
        assertEquals(0, records().count { it.statusSent == StatusTicker.Dummy.name })

        sdk.sessionStart()
        await("session") { RabbitData.session!!.getId() != null }
        sdk.addEvent("opened", "home")
        await("stored record") { record("opened") != null }
        val stored = record("opened")!!
        assertEquals("home", stored.eventValue)
        assertEquals(RabbitData.session!!.getId(), stored.sessionID)
        // The addEvent made before start stored nothing.
        assertEquals(null, record("ignored"))
    }
}

class CloseTest : SdkTestBase() {
    @Test
    fun afterCloseTheNullInstanceIgnoresEverything() {
        val sdk = startSdk()
        sdk.sessionStart()
        RabbitData.setDataCollectionType(CollectionType.Rotation)
        // Switching the collection type to Rotation creates the rotation job; both are awaited
        // before close.
        await("session and rotation") { record("session_start") != null && RDCClient.job != null }
        val id = RabbitData.session!!.getId()
        val rotation = RDCClient.job!!

        RabbitData.close()
        assertTrue(rotation.isCancelled)
        val after = RabbitData.sharedInstance()
        assertTrue(after is NullRabbitData)
        // A Failed record seeded after close must not be uploaded, as the check at the end shows.
        seed("failed-before", StatusTicker.Failed)
        after.addEvent("after-close", "")
        after.uploadEvent()
        after.sessionStart()
        after.sessionEnd()
        // the closed instance no longer follows the app to the background
        background(screen())
        Thread.sleep(1000)
        // No stamp written means the closed instance no longer observes the process lifecycle.
        assertFalse(sessionPrefs().contains("sessionInactivityTime"))
        assertEquals(null, record("after-close"))
        assertEquals(1, records().count { it.eventName == "session_start" })
        // The session object still holds the id after close.
        assertEquals(id, RabbitData.session!!.getId())
        assertTrue(collected("failed-before").isEmpty())
    }
}
