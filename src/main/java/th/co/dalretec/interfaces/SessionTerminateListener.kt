/*
 * Callback contract receiving the last termination time, which may be null.
 */
package th.co.dalretec.interfaces

import java.time.LocalDateTime

interface SessionTerminateListener{
    fun onTerminateLast(time: LocalDateTime?)
}
