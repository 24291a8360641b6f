/*
 * Holds one event record shown in debug mode, with Klaxon @Json names mapping properties to
 * snake_case JSON keys. Each new record is stamped with its creation time and starts as Failed.
 */
package th.co.dalretec.models

import com.beust.klaxon.Json
import java.time.format.DateTimeFormatter
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.utils.getDateTime

class RecordInfoDebugMode {

    @Json(name = "member_id")
    var memberID: String = ""

    @Json(name = "sso_id")
    var ssoID: String = ""

    @Json(name = "global_id")
    var globalID: String = ""

    @Json(name = "sdk_version")
    var sdkVersion: String = ""

    @Json(name = "session_event")
    var sessionEvent: String = ""

    @Json(name = "session_id")
    var sessionID: String = ""

    @Json(name = "touch_point")
    var touchPoint: String = ""

    @Json(name = "event_name")
    var eventName: String = ""

    @Json(name = "event_value")
    var eventValue: String = ""

    @Json(name = "os_ver")
    var osVer: String = ""

    @Json(name = "os_type")
    var osType: String = ""

    var display: String = ""

    @Json(name = "locale_country")
    var localeCountry: String = ""

    @Json(name = "locale_lang")
    var localeLang: String = ""

    var latitude: String = ""

    var longitude: String = ""

    var maid: String = ""

    var device: String = ""

    var model: String = ""

    @Json(name = "brand_name")
    var brandName: String = ""

    var board: String = ""

    @Json(name = "app_ver")
    var appVer: String = ""

    @Json(name = "app_ver_num")
    var appVerNum: String = ""

    @Json(name = "prev_app_ver")
    var prevAppVer: String = ""

    @Json(name = "prev_app_ver_num")
    var prevAppVerNum: String = ""

    @Json(name = "data_layer")
    var dataLayer:String = ""

    /**
     * time and statusSent have no initializers, so the init block must assign both.
     */
    var time: String
    var statusSent: String

    init {
        // The pattern puts a colon between date and time, as in year-month-day:hour:minute:second.
        time = getDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
        // Stores the enum constant's name, so a record counts as Failed until statusSent is
        // reassigned.
        statusSent = StatusTicker.Failed.name
    }
}
