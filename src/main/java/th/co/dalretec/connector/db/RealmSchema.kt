/*
 * Keeps RecordInfoSourcesData records in a local Realm database and turns them into upload maps or
 * debug models. The Realm is opened once when the class is built, every method works through that
 * one handle, and close() releases it. Each record's send state is the name of a StatusTicker
 * constant stored in statusSent. Queries select records by that text, updateStatus and
 * updateFlagStatus move records between states, and the delete methods remove records by id or all
 * at once.
 */
package th.co.dalretec.connector.db

import android.util.Log
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.RealmResults
import io.realm.kotlin.types.ObjectId
import org.json.JSONObject
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.models.RecordInfoDebugMode
import th.co.dalretec.models.RecordInfoSourcesData

class RealmSchema {

    private val TAG = RealmSchema::class.java.simpleName

    /**
     * Assigned once in init. Methods that use ?. do nothing while it is null, and those that use
     * !! throw.
     */
    private var realm: Realm? = null

    init {
        // Only RecordInfoSourcesData is in the schema, so it is the only model this Realm can
        // store; RecordInfoDebugMode objects are only built in memory.
        val config = RealmConfiguration.Builder(schema = setOf(RecordInfoSourcesData::class)).build()
        realm = Realm.open(config)
    }

    /**
     * for close realm
     */
    fun close() {
        realm?.close()
    }

    /**
     *  for save data to realm
     */
    fun save(record: RecordInfoSourcesData, callBack: (Boolean) -> Unit) {
        // callBack is called once on the caller's thread: true after the blocking write commits,
        // false if opening the transaction or copying the record throws.
        try {
            realm?.writeBlocking {
                this.copyToRealm(record)
            }
            callBack(true)
        } catch (ex: Exception) {
            callBack(false)
        }
    }

    /**
     * for delete data in Realm by ID
     */
    fun delete(id: ObjectId) {
        // There is no try here, so a failing write reaches the caller, unlike deleteAll. Querying
        // inside the transaction gives live objects that can be deleted, and an id with no match
        // deletes nothing.
        realm?.writeBlocking {
            val writeTransactionItems =
                this.query<RecordInfoSourcesData>("id == $0", id).find()
            delete(writeTransactionItems)
        }
    }

    /***
     * for delete each data in Realm
     */
    fun deleteAll() {
        try {
            realm?.writeBlocking {
                deleteAll()
            }
        } catch (ex: Exception) {
            Log.d(TAG, "deleteAll Not Successful  $ex")
        }

    }

    /**
     * for delete  data after call sent
     */
    fun deleteAfterSent(record: List<RecordInfoSourcesData>) {
        // Each id gets its own blocking write transaction. If one fails partway through the list,
        // the deletes already committed stay done.
        for (item in record) {
            delete(item.id)
        }
    }

    /**
     * for delete the first stored record
     */
    suspend fun deleteLatest() {
        try {
            // The query has no sort, so "first" is just the first result in the query's order. An
            // empty store is left untouched, and any failure is only logged.
            realm?.write {
                val writeTransactionItems =
                    this.query<RecordInfoSourcesData>("TRUEPREDICATE").find()
                if (writeTransactionItems.isNotEmpty()) {
                    val query = writeTransactionItems.first()
                    delete(query)
                    Log.d(TAG, "Delete Successful")
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Delete Not Successful")
        }
    }

    /**
     * for update status after sent
     */
    suspend fun updateStatus(record: List<RecordInfoSourcesData>, to: Enum<StatusTicker>) {
        // The whole list is handled in one suspending transaction. Records are matched again by id
        // because the passed objects may not be live. Ids no longer stored are skipped.
        realm!!.write {
            for (item in record) {
                val writeTransactionItem =
                    this.query<RecordInfoSourcesData>("id == $0", item.id).first().find()

                if (writeTransactionItem == null) continue
                writeTransactionItem.statusSent = to.name
            }
        }
    }

    /**
     * for update status flag
     * from one status to another
     */
    suspend fun updateFlagStatus(from: Enum<StatusTicker>, to: Enum<StatusTicker>) {
        // This first transaction moves every record that currently has the from status, e.g. all
        // "Sending" records to "Sent".
        realm!!.write {
            val writeTransactionItems =
                this.query<RecordInfoSourcesData>("statusSent == $0", from.name).find()
            for (item in writeTransactionItems) {
                item.statusSent = to.name
            }
        }
        // This second transaction queries the from status again and uses findLatest to get the
        // live version of each match. It sets any record that holds the from status at this point.
        realm!!.write {
            val remainingItems =
                this.query<RecordInfoSourcesData>("statusSent == $0", from.name)
            for (item in remainingItems.find()) {
                val data = this.findLatest(item) ?: continue
                data.statusSent = to.name
            }
        }
    }

    /**
     * for get data whose status is not Dummy
     */
    fun get(): RealmResults<RecordInfoSourcesData> {
        // Returns every record except those marked Dummy.
        val query = realm?.query<RecordInfoSourcesData>(
            "statusSent != $0",
            StatusTicker.Dummy.name
        )
        return query!!.find()
    }

    /**
     * for get status in Realm By   status sent
     */
    fun getStatusSent(statusSent: String): RealmResults<RecordInfoSourcesData> {
        // The match is exact text, so the caller must pass a StatusTicker name spelled exactly as
        // stored.
        val query = realm?.query<RecordInfoSourcesData>("statusSent == $0", statusSent)
        return query!!.find()
    }

    /**
     *  for reformat records to maps
     */
    fun toCompactMap(listItem: List<RecordInfoSourcesData>): List<HashMap<String, Any?>> {
        // Any exception drops the whole batch rather than part of it. For example, with three
        // records where the second has a malformed dataLayer, the method logs the error and
        // returns an empty list.
        return try {
            val data = arrayListOf<HashMap<String, Any?>>()
            for (item in listItem) {
                val obj = HashMap<String, Any?>()
                obj["app_ver"] = item.appVer
                obj["app_ver_num"] = item.appVerNum
                obj["board"] = item.board
                obj["brand_name"] = item.brandName
                // An empty dataLayer leaves the data_layer key out. Otherwise the text is parsed
                // into a JSONObject, and the constructor throws if the text is not a JSON object.
                if (item.dataLayer.isNotEmpty()) obj["data_layer"] = JSONObject(item.dataLayer)
                obj["device"] = item.device
                obj["display"] = item.display
                obj["event_name"] = item.eventName
                obj["event_value"] = item.eventValue
                obj["global_id"] = item.globalID
                obj["latitude"] = item.latitude
                obj["longitude"] = item.longitude

                obj["locale_country"] = item.localeCountry
                obj["locale_lang"] = item.localeLang
                obj["maid"] = item.maid
                obj["model"] = item.model
                obj["os_type"] = item.osType
                obj["os_ver"] = item.osVer
                // The literal text "null" is sent as an empty string, and any other value is sent
                // unchanged.
                if (item.prevAppVer == "null") {
                    obj["prev_app_ver"] = ""
                } else {
                    obj["prev_app_ver"] = item.prevAppVer
                }
                if (item.prevAppVerNum == "null") {
                    obj["prev_app_ver_num"] = ""
                } else {
                    obj["prev_app_ver_num"] = item.prevAppVerNum
                }
                obj["sdk_version"] = item.sdkVersion
                obj["session_event"] = item.sessionEvent
                obj["session_id"] = item.sessionID
                obj["sso_id"] = item.ssoID
                obj["member_id"] = item.memberID
                obj["time"] = item.time
                obj["touch_point"] = item.touchPoint
                data.add(obj)
            }
            data
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            listOf()
        }
    }


    /**
     * for format data to debug mode records
     */
    fun toCompactDebugMode(listItem: List<RecordInfoSourcesData>): List<RecordInfoDebugMode> {
        return try {
            val data = arrayListOf<RecordInfoDebugMode>()
            for (item in listItem) {
                // Unlike the map form, this model keeps statusSent and carries dataLayer as raw,
                // unparsed text.
                val obj = RecordInfoDebugMode()
                obj.appVer = item.appVer
                obj.appVerNum = item.appVerNum
                obj.board = item.board
                obj.brandName = item.brandName
                obj.device = item.device
                obj.display = item.display
                obj.eventName = item.eventName
                obj.eventValue = item.eventValue
                obj.globalID = item.globalID
                obj.statusSent = item.statusSent
                obj.sessionID = item.sessionID
                obj.sessionEvent = item.sessionEvent
                obj.memberID = item.memberID
                obj.ssoID = item.ssoID
                obj.sdkVersion = item.sdkVersion
                obj.touchPoint = item.touchPoint
                obj.osVer = item.osVer
                obj.osType = item.osType
                obj.localeCountry = item.localeCountry
                obj.localeLang = item.localeLang
                obj.latitude = item.latitude
                obj.longitude = item.longitude
                obj.maid = item.maid
                obj.model = item.model
                obj.brandName = item.brandName
                obj.board = item.board
                obj.appVer = item.appVer
                obj.appVerNum = item.appVerNum
                // The literal text "null" becomes an empty string, the same as in toCompactMap.
                if (item.prevAppVer != "null") {
                    obj.prevAppVer = item.prevAppVer
                } else {
                    obj.prevAppVer = ""
                }
                if (item.prevAppVerNum != "null") {
                    obj.prevAppVerNum = item.prevAppVerNum
                } else {
                    obj.prevAppVerNum = ""
                }
                obj.time = item.time
                obj.statusSent = item.statusSent
                obj.dataLayer = item.dataLayer

                data.add(obj)
            }
            data
        } catch (e: Exception) {
            // Failures are logged and give an empty list, so callers cannot tell a failure apart
            // from an empty input.
            Log.e(TAG, e.message.toString())
            listOf()
        }
    }


}
