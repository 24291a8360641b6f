/*
 * Realm-persisted object holding only an identifier, freshly generated per instance.
 */
package th.co.dalretec.connector.entities

import io.realm.kotlin.types.ObjectId
import io.realm.kotlin.types.RealmObject

open class DummyInfo : RealmObject {
    var id: ObjectId = ObjectId.create()
}
