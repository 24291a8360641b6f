/*
 * Subclasses RabbitData with every event, upload and session override left empty, so calls on it
 * record, send and track nothing.
 */
package th.co.dalretec

import java.time.LocalDateTime

class NullRabbitData : RabbitData() {
    override fun addEvent(event_name: String, event_value: String) {
    }

    override fun addEvent(event_name: String, event_value: String, custom_events: HashMap<String, String>?) {
    }

    override fun uploadEvent() {

    }

    override fun sessionStart() {

    }

    override fun sessionEnd(time: LocalDateTime) {
    }
}
