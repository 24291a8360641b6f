/*
 * Keeps one session id and runs two five-second polling coroutines in the view model scope, one
 * for overall session age and one for inactivity. start() must run first: it stamps
 * startTimeSessionExpired and issues a UUID, and both pollers launch only when that stamp is set.
 * When the session age reaches sessionExpiredMin, the age poller restamps the time, issues a new
 * id, stops itself and reports true. The inactivity poller measures from its own start stamp, and
 * finish() clears the id, both stamps and both jobs.
 */
package th.co.dalretec.service

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import th.co.dalretec.constants.Default
import th.co.dalretec.utils.countMinutes
import th.co.dalretec.utils.getDateTime

class Session : ViewModel() {
    private var id: String? = null

    internal var startTimeSessionExpired: LocalDateTime? = null
    private var timeJob: LocalDateTime? = null
    /**
     * Changed only through setSessionExpired, which ignores zero and negative values and keeps the
     * current limit.
     */
    private var sessionExpiredMin = Default.DEFAULT_SESSION_EXPIRED_MIN
    private var hasJob: Boolean = false

    internal var jobInactivity: Job? = null
    internal var jobSessionExpire: Job? = null

    @Synchronized
    fun start() {
        // Replaces any existing id, so calling start() twice yields a new session id.
        resetId()
        startTimeSessionExpired = getDateTime()
        hasJob = false
    }

    @Synchronized
    fun finish() {
        if (id != null) {
            startTimeSessionExpired = null
            timeJob = null
            id = null
            jobInactivity?.cancel()
            jobSessionExpire?.cancel()
        }
    }

    fun hasSession(): Boolean {
        return id != null
    }

    fun setSessionExpired(expired: Int) {
        if (expired > 0) {
            sessionExpiredMin = expired
        }
    }

    /**
     * Stops only the inactivity poller and clears its stamp; the session-expiry poller keeps
     * running.
     */
    fun endJobSessionExpire() {
        jobInactivity?.cancel()
        timeJob = null
    }

    fun startJobSessionInactivityExpire(callBack: (Boolean) -> Unit) {

        if (startTimeSessionExpired != null) {
            // Polls the inactivity state every 5 seconds until cancelled, replaced by a second
            // start or this view model is cleared
            jobInactivity?.cancel()
            jobInactivity = viewModelScope.launch(Dispatchers.Default) {
                while (true) {
                    println("wefewsfed")
                    delay(1000L * 5)
                    checkJobSessionInactivityExpire {
                        if (it) {
                            jobInactivity?.cancel()
                        }
                        callBack(it)
                    }
                }
            }
            // Stamped after the launch, so the first poll five seconds later measures from here.
            timeJob = getDateTime()
            jobInactivity?.start()
        }
    }

    fun checkJobSessionInactivityExpire(callBack: (Boolean) -> Unit) {
        // Once true, hasJob stays true until start(), so later checks keep reporting true even
        // after timeJob is cleared.
        // finish() on another thread may clear timeJob meanwhile, so it is read once
        if ((timeJob?.countMinutes() ?: 0L) >= DEFAULT_INACTIVITY_SESSION_EXPIRED) {
            hasJob = true
            callBack(true)
        } else if (!hasJob) {
            callBack(false)
        } else {
            hasJob = true
            callBack(true)
        }

    }

    fun startJobCheckSessionExpire(callBack: (Boolean) -> Unit) {
        if (startTimeSessionExpired != null) {
            // Polls the session expiry every 5 seconds until cancelled
            jobSessionExpire?.cancel()
            jobSessionExpire = viewModelScope.launch(Dispatchers.Default) {
                while (true) {
                    delay(1000L * 5)
                    checkSessionExpire {
                        if (it) {
                            // The clock and id are renewed before cancelling, so the session is
                            // live again when the callback receives true.
                            startTimeSessionExpired = getDateTime()
                            resetId()
                            jobSessionExpire?.cancel()
                        }
                        callBack(it)
                    }
                }
            }

            jobSessionExpire?.start()
        }

    }

    private fun checkSessionExpire(callBack: (Boolean) -> Unit) {
        // With sessionExpiredMin at 30, a start stamp whose countMinutes is 30 gives true. After
        // finish(), the null stamp counts as 0 and the null id also forces false.
        val isSessionExpired =
            (startTimeSessionExpired?.countMinutes() ?: 0L) >= sessionExpiredMin && id != null
        callBack(isSessionExpired)
    }

    @Synchronized
    fun getId(): String? {
        return id
    }

    @Synchronized
    fun resetId() {
        id = UUID.randomUUID().toString()
    }

    companion object {
        /**
         * Compared with countMinutes of timeJob, in the same units as sessionExpiredMin.
         */
        const val DEFAULT_INACTIVITY_SESSION_EXPIRED = 2
    }
}
