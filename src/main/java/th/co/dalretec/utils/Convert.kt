/*
 * Turns a JSON array of objects into a map from the first name in each object's names() to that
 * same name; on a parse error it logs and returns the entries gathered so far.
 */
package th.co.dalretec.utils

import android.util.Log
import org.json.JSONArray
import org.json.JSONException

internal fun String.convertToHashMap(): HashMap<String, String> {
    val myHashMap = hashMapOf<String, String>()

    try {
        val jArray = JSONArray(this)

        for (i in 0 until jArray.length()) {
            val jObject = jArray.getJSONObject(i)

            // an empty object has no key and is skipped
            val keyString = jObject.names()?.get(0) as? String ?: continue
            myHashMap[keyString] = keyString
        }

    } catch (e: JSONException) {
        Log.d("convertToHashMap", e.message.toString())

    }
    return myHashMap
}
