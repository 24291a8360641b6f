/*
 * Acts as a mutable property reference to the sdkVersion property of RecordInfoSourcesData,
 * reading and writing it through casts that throw on other receiver or value types.
 */
package th.co.dalretec.models

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object SdkVersionField : MutablePropertyReference1Impl(
    RecordInfoSourcesData::class.java,
    "sdkVersion",
    "getSdkVersion()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RecordInfoSourcesData).sdkVersion
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RecordInfoSourcesData).sdkVersion = value as String
    }
}
