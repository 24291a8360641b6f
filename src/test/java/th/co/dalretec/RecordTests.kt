/*
 * Tests what a record carries once it is stored or sent: app and device fields, member and SSO
 * ids, the data layer, the previous app version after an update, and the location and advertising
 * id fields. The location and advertising id tests both use memberConsentRecords, which stores one
 * record for each (member id, consent) case in a fixed order, and then compare each record against
 * an expected list by index. Robolectric shadows supply the package info, the location fixes and
 * the permissions.
 */
package th.co.dalretec

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import th.co.dalretec.constants.Default
import th.co.dalretec.service.LocationService

/**
 * Records one event for each case of the member/consent rules, (member id, consent) set as an app
 * sets them, and returns each case's name with its stored record.
 */
private fun SdkTestBase.memberConsentRecords(sdk: RabbitData, prefix: String) =
    listOf("" to null, "" to true, "m-1" to true, "m-1" to null, "m-1" to false, "" to false).mapIndexed { i, (member, consent) ->
        RabbitData.setMemberId(member)
        // The six cases run in this order: no member/null, no member/true, member/true,
        // member/null, member/false, no member/false. Both tests expect real values in the first
        // three records and masked values in the last three.
        RabbitData.setConsent(consent)
        sdk.addEvent("$prefix-$i", "")
        // Each record is awaited before the next case changes the member id and consent, so every
        // record is stored under its own pair.
        await("stored") { record("$prefix-$i") != null }
        "$member/$consent" to record("$prefix-$i")!!
    }

class RecordTest : SdkTestBase() {
    @Test
    fun recordCarriesAppDeviceMemberAndDataLayer() {
        // The package info is mutable, so the test can change its version in the middle of the run
        // and act as an app update.
        val pkg = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        pkg.versionName = "1.0"
        @Suppress("DEPRECATION") pkg.versionCode = 10
        val sdk = startSdk()
        RabbitData.setMemberId("m-1")
        RabbitData.setSsoId("sso-1")
        sdk.addEvent("first-build", "v", hashMapOf("page" to "cart"))
        await("sent") { collected("first-build").isNotEmpty() }
        val first = collected("first-build").single()
        // On the first build there is no earlier version, so prev_app_ver and prev_app_ver_num are
        // expected to be empty strings.
        val expected = mapOf("sdk_version" to Default.KEY_VERSION, "os_type" to "Android", "touch_point" to "app",
            "locale_country" to Locale.getDefault().country, "locale_lang" to Locale.getDefault().language,
            "os_ver" to Build.VERSION.RELEASE, "device" to Build.DEVICE, "model" to Build.MODEL,
            "brand_name" to Build.BRAND, "board" to Build.BOARD, "app_ver" to "1.0", "app_ver_num" to "10",
            "prev_app_ver" to "", "prev_app_ver_num" to "", "member_id" to "m-1", "sso_id" to "sso-1")
        expected.forEach { (key, value) -> assertEquals(key, value, first.getString(key)) }
        // display is expected as width x height digits, for example "320x470".
        assertTrue(first.getString("display").matches(Regex("\\d+x\\d+")))
        assertEquals("cart", first.getJSONObject("data_layer").getString("page"))

        // Bumping the version to 1.1/11 should move 1.0/10 into the prev_ fields of the next
        // record.
        pkg.versionName = "1.1"
        @Suppress("DEPRECATION") pkg.versionCode = 11
        sdk.addEvent("second-build", "v")
        await("sent") { collected("second-build").isNotEmpty() }
        val second = collected("second-build").single()
        assertEquals(listOf("1.1", "11", "1.0", "10"), listOf("app_ver", "app_ver_num", "prev_app_ver", "prev_app_ver_num").map { second.getString(it) })
        // global_id stays the same across both builds.
        assertEquals(first.getString("global_id"), second.getString("global_id"))
    }
}

class LocationTest : SdkTestBase() {
    @Test
    fun fixesReachRecordsUnderTheMemberConsentRules() {
        val sdk = startSdk()
        sdk.addEvent("no-fix", "")
        await("stored") { record("no-fix") != null }
        // Before any location permission is granted, latitude is stored as an empty string.
        assertEquals("", record("no-fix")!!.latitude)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Granting the permissions is expected to start the tracker by itself, with no call from
        // the test.
        await("tracker started") { LocationService.isStart }
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.7563; longitude = 100.5018; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        var located: Location? = null
        // getLocation answers through a callback, so each poll asks again until the simulated fix
        // comes back.
        await("fix") { LocationService.getLocation { located = it }; located != null }

        // The first three cases carry the fix as its string; the last three carry "00.00".
        val expected = listOf("13.7563", "13.7563", "13.7563", "00.00", "00.00", "00.00")
        memberConsentRecords(sdk, "loc").forEachIndexed { i, (case, stored) ->
            assertEquals(case, expected[i], stored.latitude)
            assertEquals(case, if (i < 3) "100.5018" else "00.00", stored.longitude)
        }
    }
}

class AdvertisingIdTest : SdkTestBase() {
    @Test
    fun maidFollowsTheMemberConsentRules() {
        val sdk = startSdk()
        // This is the id the shadowed Play services client hands out, and the SDK is expected to
        // report the same one.
        val id = AdvertisingIdClient.getAdvertisingIdInfo(app).id!!
        val zero = "000000-0000-0000-0000-000000000000"
        sdk.addEvent("off", "")
        await("stored") { record("off") != null }
        // Before setAdvertisingId(true), maid is stored empty whatever the member and consent.
        assertEquals("", record("off")!!.maid)

        RabbitData.setAdvertisingId(true)
        // The last three cases get the all-zero id string instead of the real one.
        val expected = listOf(id, id, id, zero, zero, zero)
        memberConsentRecords(sdk, "maid").forEachIndexed { i, (case, stored) -> assertEquals(case, expected[i], stored.maid) }
    }
}
