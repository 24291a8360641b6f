/*
 * Realm-stored record of one tracked event, carrying user ids, session, event, device, locale,
 * location, app-version and data-layer values, all as strings. The seven-argument constructor
 * fills only the user, session and event fields, and every other field keeps its empty default
 * until assigned. Each new instance also gets a fresh id, a formatted creation time and a Failed
 * send status.
 */
package th.co.dalretec.models

import io.realm.kotlin.types.ObjectId
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import java.time.format.DateTimeFormatter
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.utils.getDateTime

open class RecordInfoSourcesData: RealmObject {
    /**
     * Each stored record is keyed by its own id, so records of one user (one ssoID) coexist.
     */
    @PrimaryKey
    var id: ObjectId = ObjectId.create()

    var ssoID: String = ""

    var memberID: String = ""

    var globalID: String = ""

    var sdkVersion: String = ""

    var sessionEvent: String = ""

    var sessionID: String = ""

    var touchPoint: String = ""
    var eventName: String = ""
    var eventValue: String = ""
    var osVer: String = ""
    var osType: String = ""
    var display: String = ""
    var localeCountry: String = ""
    var localeLang: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var maid: String = ""
    var device: String = ""
    var model: String = ""
    var brandName: String = ""
    var board: String = ""
    var appVer: String = ""
    var appVerNum: String = ""
    var prevAppVer: String = ""
    var prevAppVerNum: String = ""
    var dataLayer: String = ""

    // As in RecordInfoDebugMode: stamped at construction, and a new record starts as Failed.
    var time: String = getDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
    /**
     * Holds the enum constant's name rather than the enum itself, so readers must compare against
     * StatusTicker names.
     */
    var statusSent: String = StatusTicker.Failed.name

    /**
     * Leaves every field at its default, still with a new id, a creation time and a Failed status.
     */
    constructor()
    /**
     * memberID, the device and app fields and dataLayer are not parameters and stay empty.
     */
    constructor(
        setSsoID: String,
        setGlobalID: String,
        setSdkVersion: String,
        setSessionEvent: String,
        setSessionID: String,
        setTouchPoint: String,
        setEventName: String
    ) {
        this.ssoID = setSsoID
        this.globalID = setGlobalID
        this.sdkVersion = setSdkVersion
        this.sessionEvent = setSessionEvent
        this.sessionID = setSessionID
        this.touchPoint = setTouchPoint
        this.eventName = setEventName
    }
}
