/*
 * Tests the session lifecycle: start and end records carry the session id, a session expires after
 * a set number of minutes, polling jobs stop with their ViewModel, an inactivity pause ends the
 * session, a pause left by the last run ends that session at start, and removing the task ends the
 * session. The SDK keeps its session state in the "session" preferences, so the tests rewrite the
 * stored times to stand for minutes or hours gone by rather than waiting. startSession and
 * sessionRecords read the result back from the store.
 */
package th.co.dalretec

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import th.co.dalretec.service.ClosingService
import th.co.dalretec.service.SessionService
import th.co.dalretec.utils.Session

/**
 * Matches the record time format that seed writes, so stored times can be parsed and compared.
 */
private val recordTime = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss")

private fun SdkTestBase.sessionRecords(event: String) = records().filter { it.eventName == event }

/** Starts a session and returns the id that its session_start record carries. */
private fun SdkTestBase.startSession(sdk: RabbitData): String {
    sdk.sessionStart()
    await("start") { sessionRecords("session_start").isNotEmpty() }
    // single() also checks that exactly one session_start exists at this point.
    return sessionRecords("session_start").single().sessionID
}

class SessionTest : SdkTestBase() {
    @Test
    fun startAndEndRecordTheSessionIdAndEndingTwiceRecordsOnce() {
        val sdk = startSdk()
        val id = startSession(sdk)
        assertEquals(id, RabbitData.session!!.getId())
        val started = LocalDateTime.parse(sessionRecords("session_start").single().time, recordTime)
        // The start record's time lies within 60 seconds of now, either way.
        assertTrue(Duration.between(started, LocalDateTime.now()).abs().seconds < 60)

        sdk.sessionEnd()
        await("end") { sessionRecords("session_end").isNotEmpty() }
        // The second sessionEnd gets 500 ms to do anything; only one session_end with the first id
        // may exist.
        sdk.sessionEnd()
        Thread.sleep(500)
        assertEquals(listOf(id), sessionRecords("session_end").map { it.sessionID })
        assertEquals(listOf("start", "end"), listOf("session_start", "session_end").map { sessionRecords(it).single().sessionEvent })
        assertFalse(RabbitData.session!!.hasSession())
    }
}

class SessionExpiryTest : SdkTestBase() {
    @Test
    fun afterTheExpiryMinutesANewSessionStarts() {
        val sdk = startSdk()
        // The expiry is set in minutes: 1 here, with sessionTime pushed back 2 minutes, so the
        // session counts as expired.
        RabbitData.setSessionExpired(1)
        val first = startSession(sdk)
        // a minute and more goes by
        sessionPrefs().edit().putString("sessionTime", LocalDateTime.now().minusMinutes(2).toString()).commit()

        // Nothing else is called: the SDK's own expiry check is expected to start the second
        // session.
        await("new session") { sessionRecords("session_start").size == 2 }
        assertNotEquals(first, sessionRecords("session_start").last().sessionID)
    }

    @Test
    fun pollingStopsWhenItsViewModelIsClearedOrStartedAgain() {
        // A store of its own, so store.clear() triggers onCleared on every ViewModel it holds.
        val store = ViewModelStore()
        @Suppress("UNCHECKED_CAST")
        val provider = ViewModelProvider(store, object : ViewModelProvider.Factory {
            // Only SessionService needs constructor arguments (the application and RabbitData
            // twice); the other ViewModels are created by their no-argument constructors.
            override fun <T : ViewModel> create(modelClass: Class<T>) =
                (if (modelClass == SessionService::class.java) SessionService(app, RabbitData, RabbitData) else modelClass.newInstance()) as T
        })
        val service = provider[SessionService::class.java].apply { start(); startJobCheckSessionExpire() }
        // This is the service-package Session, not the utils.Session imported above.
        val other = provider[th.co.dalretec.service.Session::class.java].apply { start(); startJobCheckSessionExpire {} }
        var polls = 0
        provider[Session::class.java].apply {
            start()
            startJobSessionInactivityExpire { polls++ }
            startJobSessionInactivityExpire { polls++ }
            finish()
        }
        // the second start stopped the first poll, and finish() stops the second
        Thread.sleep(5500)
        // 5.5 seconds with no callback shows that neither poll ran: the restart stopped the first
        // and finish() stopped the second.
        assertEquals(0, polls)
        store.clear()
        // Clearing the store cancels the expiry jobs of both services.
        assertTrue(service.jobSessionExpire!!.isCancelled && other.jobSessionExpire!!.isCancelled)
    }
}

class InactivityTest : SdkTestBase() {
    @Test
    fun resumingAfterTheInactivityMinutesEndsTheSessionAndStartsANewOne() {
        val sdk = startSdk()
        RabbitData.setSessionAutoExpired(1)
        val screen = screen()
        val first = startSession(sdk)
        // a short pause keeps the session and leaves no stamp behind for a later pause to end it at
        background(screen)
        // Going to the background writes the inactivity stamp.
        assertTrue(sessionPrefs().contains("sessionInactivityTime"))
        screen.resume()
        // A resume after a short pause removes the stamp, and no session_end is written.
        await("short pause over") { !sessionPrefs().contains("sessionInactivityTime") }
        assertTrue(sessionRecords("session_end").isEmpty())

        background(screen)
        // the pause began two minutes ago; back for a moment and away again, that first stamp stays
        val paused = LocalDateTime.now().minusMinutes(2).withNano(0)
        // The stamp is set two minutes back, with nanoseconds dropped so it matches the record's
        // second precision; the later resume and pause keep this stamp instead of writing a new
        // one.
        sessionPrefs().edit().putString("sessionInactivityTime", paused.toString()).commit()
        screen.resume()
        background(screen)

        await("new session") { sessionRecords("session_start").size == 2 }
        val end = sessionRecords("session_end").single()
        assertEquals(first, end.sessionID)
        // The end is dated at the pause plus the 1-minute inactivity limit: a pause at 10:00:00
        // gives a session_end at 10:01:00.
        assertEquals(paused.plusMinutes(1).format(recordTime), end.time)
        assertNotEquals(first, sessionRecords("session_start").last().sessionID)
    }
}

class LastRunPauseTest : SdkTestBase() {
    @Test
    fun aPauseStampLeftByTheLastRunEndsThatSessionAtStart() {
        // The last run's state: session "last-run", started 5 minutes before a pause three hours
        // ago.
        val paused = LocalDateTime.now().minusHours(3).withNano(0)
        sessionPrefs().edit().putString("sessionId", "last-run").putString("sessionTime", paused.minusMinutes(5).toString())
            .putString("sessionInactivityTime", paused.toString()).commit()
        startSdk()
        await("end") { sessionRecords("session_end").isNotEmpty() }
        val end = sessionRecords("session_end").single()
        assertEquals("last-run", end.sessionID)
        // Unlike the inactivity case, this end is dated at the pause stamp itself.
        assertEquals(paused.format(recordTime), end.time)
        // After the end, no session remains and the stamp has been removed.
        await("cleared") { !RabbitData.session!!.hasSession() && !sessionPrefs().contains("sessionInactivityTime") }
    }
}

class ClosingServiceTest : SdkTestBase() {
    @Test
    fun removingTheTaskEndsTheSession() {
        val sdk = startSdk()
        val id = startSession(sdk)

        // A created ClosingService is told its task was removed, with a null intent, and that
        // alone should write session_end for the running session.
        Robolectric.buildService(ClosingService::class.java).create().get().onTaskRemoved(null)
        await("end") { sessionRecords("session_end").isNotEmpty() }
        assertEquals(id, sessionRecords("session_end").single().sessionID)
    }
}
