/*
 * Acts as a mutable property reference to ssoID on RecordInfoSourcesData; get and set cast their
 * arguments, so a wrong receiver or a non-String value throws.
 */
package th.co.dalretec.models

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object SsoIdField : MutablePropertyReference1Impl(
    RecordInfoSourcesData::class.java,
    "ssoID",
    "getSsoID()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as RecordInfoSourcesData).ssoID
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as RecordInfoSourcesData).ssoID = value as String
    }
}
