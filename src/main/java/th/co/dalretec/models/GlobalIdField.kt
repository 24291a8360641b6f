/*
 * Acts as a mutable property reference to globalID on RecordInfoSourcesData; get and set cast
 * their arguments, so a wrong receiver or a non-String value throws.
 */
package th.co.dalretec.models

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object GlobalIdField : MutablePropertyReference1Impl(
    RecordInfoSourcesData::class.java,
    "globalID",
    "getGlobalID()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RecordInfoSourcesData).globalID
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RecordInfoSourcesData).globalID = value as String
    }
}
