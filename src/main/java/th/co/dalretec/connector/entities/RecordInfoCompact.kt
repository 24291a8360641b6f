/*
 * Flat record of one event plus its session, user, device, locale and app-version details, shaped
 * for Gson: annotated properties map to snake_case JSON keys, the rest keep their Kotlin names.
 */
package th.co.dalretec.connector.entities

import com.google.gson.annotations.SerializedName
import java.util.HashMap

class RecordInfoCompact {
    @SerializedName("member_id")
    var memberID: String = ""

    @SerializedName("sso_id")
    var ssoID: String = ""

    @SerializedName("global_id")
    var globalID: String = ""

    @SerializedName("sdk_version")
    var sdkVersion: String = ""

    @SerializedName("session_event")
    var sessionEvent: String = ""

    @SerializedName("session_id")
    var sessionID: String = ""

    @SerializedName("touch_point")
    var touchPoint: String = ""

    @SerializedName("event_name")
    var eventName: String = ""

    @SerializedName("event_value")
    var eventValue: String = ""

    @SerializedName("os_ver")
    var osVer: String = ""

    @SerializedName("os_type")
    var osType: String = ""

    var display: String = ""

    @SerializedName("locale_country")
    var localeCountry: String = ""

    @SerializedName("locale_lang")
    var localeLang: String = ""

    /**
     * Typed Any, so Gson writes whatever is assigned at run time, such as a number, or else the
     * default empty string.
     */
    var latitude: Any = ""

    var longitude: Any = ""

    /**
     * Starts null, and Gson leaves null fields out of the JSON unless its Gson instance serializes
     * nulls.
     */
    var maid: Any? = null

    var device: String = ""

    var model: String = ""

    @SerializedName("brand_name")
    var brandName: String = ""

    var board: Any = ""

    @SerializedName("app_ver")
    var appVer: String = ""

    @SerializedName("app_ver_num")
    var appVerNum: String = ""

    @SerializedName("prev_app_ver")
    var prevAppVer: String = ""

    @SerializedName("prev_app_ver_num")
    var prevAppVerNum: String = ""

    /**
     * Serialized as a nested JSON object whose values go by their run-time types.
     */
    @SerializedName("data_layer")
    var dataLayer: HashMap<String, Any> = HashMap()

    var time: String = ""
}
