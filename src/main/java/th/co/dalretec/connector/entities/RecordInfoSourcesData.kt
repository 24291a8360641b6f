package th.co.dalretec.connector.entities

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

open class RecordInfoSourcesData: RealmObject {
    /**
     * Each stored record is keyed by ssoID, so two records with the same ssoID cannot coexist in
     * the realm.
     */
    @PrimaryKey
    var ssoID: String = ""

    var globalID: String = ""

    var sdkVersion: String = ""

    var sessionEvent: String = ""

    var sessionID: String = ""

    var touchPoint: String = ""
    var eventName: String = ""

    /**
     * Realm needs an argument-free constructor to rebuild stored objects, and the fields keep
     * their empty defaults until set.
     */
    constructor()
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
