/*
 * Opens a Realm for RecordInfoSourcesData when constructed, then fills it with rows tagged with
 * the Dummy status and deletes them again, guarded by a boolean in the private "reserveDB"
 * preferences. synDummyMemory runs the steps in order: it checks the flag, tops up the dummy rows,
 * calls clearDummyMemory, and then closes the Realm.
 */
package th.co.dalretec.connector.db

import android.content.Context
import android.content.SharedPreferences
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.query.RealmResults
import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.models.RecordInfoSourcesData

class DummySchema {
    private var realm: Realm?= null

    init {
        val config = RealmConfiguration.Builder(setOf(RecordInfoSourcesData::class)).build()
        realm = Realm.open(config)
    }

    /**
     * Finds the rows whose statusSent equals the Dummy name. The !! throws if realm is null.
     */
    private fun getDummy(): RealmResults<RecordInfoSourcesData> {
        val query: RealmQuery<RecordInfoSourcesData> = realm?.query(RecordInfoSourcesData::class,"statusSent == $0", StatusTicker.Dummy.name)!!
        return query.find()
    }

    // Fills the database with placeholder records up to itemRow and then deletes them;
    // runs only until the "dummy" preference flag has been set.
    suspend fun synDummyMemory(context: Context,itemRow :Int = 249){
        if(!hasDummy(context)) {
            // Only the shortfall is written. With itemRow 249 and 40 leftover dummy rows, 209 are
            // added. A count above itemRow gives a negative number, and the loop then runs zero
            // times.
            val addRecord = itemRow - getDummy().size
            for (i in 0 until addRecord) {
                // Each record is committed in its own write transaction, so the fill makes
                // addRecord separate writes.
                realm?.write {
                    val dummyRecord = RecordInfoSourcesData()
                    dummyRecord.statusSent = StatusTicker.Dummy.name
                    this.copyToRealm(dummyRecord)
                }
            }
            // Runs even when no rows were added, so leftover dummy rows are still deleted.
            clearDummyMemory(context, itemRow)
        }
        // The Realm is closed even when the flag was already set, so this instance's Realm is not
        // usable after this call.
        realm?.close()
    }

    private suspend fun clearDummyMemory(context: Context, itemRow: Int) {
        realm?.write {
            val dummy = this.query(RecordInfoSourcesData::class, "statusSent == $0", StatusTicker.Dummy.name).find()
            // Once itemRow records were filled, the flag is set and the fill does not run again.
            if (dummy.size >= itemRow) {
                setDummyFlag(context,true )
            }
            // Deletes every dummy row, whether or not the flag was set.
            this.delete(dummy)
        }
    }

    private fun setDummyFlag(context: Context,dummy :Boolean ) {
        val sharedPreferences = this.getSharedPreference(context)
        val editor = sharedPreferences.edit()
        editor.putBoolean("dummy",dummy)
        // apply saves the flag asynchronously, without waiting for the disk write.
        editor.apply()
    }

    private fun hasDummy(context: Context):Boolean {
        val sharedPreferences = this.getSharedPreference(context)
        return sharedPreferences.getBoolean("dummy",false)
    }

    private fun getSharedPreference(context: Context) : SharedPreferences {
        return context.getSharedPreferences("reserveDB", Context.MODE_PRIVATE)
    }
}
