/*
 * Acts as a mutable property reference to the touchPoint property of RecordInfoSourcesData,
 * reading and writing it through casts that throw on other receiver or value types.
 */
package th.co.dalretec.models

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TouchPointField : MutablePropertyReference1Impl(
    RecordInfoSourcesData::class.java,
    "touchPoint",
    "getTouchPoint()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RecordInfoSourcesData).touchPoint
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RecordInfoSourcesData).touchPoint = value as String
    }
}
