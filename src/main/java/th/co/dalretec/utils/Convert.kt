package th.co.dalretec.utils

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a JSON array of objects and maps each object's first key to itself; on malformed JSON,
 * returns whatever entries were read before the error.
 */
internal fun String.convertToHashMap(): HashMap<String, String> {
    val myHashMap = hashMapOf<String, String>()
    var jObject: JSONObject? = null
    var keyString: String? = null

    try {
        val jArray = JSONArray(this)

        for (i in 0 until jArray.length()) {
            jObject = jArray.getJSONObject(i)

            // an empty object has no key and is skipped
            keyString = jObject.names()?.get(0) as? String ?: continue
            myHashMap[keyString] = keyString
        }

    } catch (e: JSONException) {
        Log.d("convertToHashMap", e.message.toString())

    }
    return myHashMap
}
