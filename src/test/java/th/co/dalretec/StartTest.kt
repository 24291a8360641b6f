package th.co.dalretec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartTest : SdkTestBase() {

    @Test
    fun a_startStoresEventsOfTheSession() {
        assertTrue(RabbitData.sharedInstance() is NullRabbitData)
        val sdk = startSdk()
        assertTrue(RabbitData.sharedInstance() === sdk)

        sdk.sessionStart()
        await("session") { RabbitData.session!!.getId() != null }
        sdk.addEvent("opened", "home")
        await("stored record") { record("opened") != null }

        val stored = record("opened")!!
        assertEquals("home", stored.eventValue)
        assertEquals(RabbitData.session!!.getId(), stored.sessionID)
    }
}
