/*
 * Tracks one session id with start and finish stamps and runs two polling coroutines in
 * viewModelScope that report through callbacks. Both loops start only after start() has set
 * startTimeSessionExpired. One reports inactivity a minute after its own stamp; the other reports
 * expiry after sessionExpiredMin minutes and then replaces the id itself. finish() clears the id
 * and stamps and cancels both loops.
 */
package th.co.dalretec.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import th.co.dalretec.constants.Default

internal class Session : ViewModel() {
    private var id: String? = null
    private var finishedAt: Long? = null
    private var sessionExpiredMin = Default.DEFAULT_SESSION_EXPIRED_MIN
    /**
     * Latch for inactivity: once set, every later inactivity check reports true until start()
     * opens a new session and clears it.
     */
    private var hasJob: Boolean = false

    private var startTimeSessionExpired: LocalDateTime? = null
    private var timeJob: LocalDateTime? = null

    private var jobInactivity: Job? = null
    private var jobSessionExpire: Job? = null

    @Synchronized
    fun start() {
        // An open session keeps its id and stamps; only a missing or finished one gets a new id.
        if (this.id == null || this.finishedAt != null) {
            this.resetId()
            startTimeSessionExpired = getDateTime()
            this.finishedAt = null
            hasJob = false
        }
    }

    @Synchronized
    fun finish() {
        if (this.id != null && this.finishedAt == null) {
            this.finishedAt = System.currentTimeMillis()
            this.startTimeSessionExpired = null
            this.timeJob = null
            this.id = null
            this.jobInactivity?.cancel()
            this.jobSessionExpire?.cancel()
        }
    }

    @Synchronized
    fun getId(): String? {
        return if (this.id != null && this.finishedAt == null) {
            this.id
        } else {
            null
        }
    }

    @Synchronized
    fun resetId() {
        id = UUID.randomUUID().toString()
    }

    fun hasSession(): Boolean {
        return this.id != null
    }


    fun setSessionExpired(expired: Int) {
        // Zero or negative values are ignored, and the previous limit stays.
        if (expired > 0) {
            sessionExpiredMin = expired
        }
    }

    /**
     * Stops only the inactivity loop and drops its stamp; jobSessionExpire and hasJob are left as
     * they are.
     */
    fun endJobSessionExpire() {
        this.jobInactivity?.cancel()
        timeJob = null
    }

    fun startJobSessionInactivityExpire(callBack: (Boolean) -> Unit) {
        if (this.startTimeSessionExpired != null) {
            // Checks for inactivity every 5 seconds until it is detected, a second start replaces
            // it or this view model is cleared
            this.jobInactivity?.cancel()
            this.jobInactivity = viewModelScope.launch(Dispatchers.Default) {
                while (true) {
                    delay(5000)
                    checkJobSessionInactivityExpire {
                        if (it) {
                            jobInactivity?.cancel()
                        }
                        callBack(it)
                    }
                }
            }

            // Each restart moves this stamp, so the one-minute count starts again from here.
            timeJob = getDateTime()
            this.jobInactivity?.start()
        }
    }

    fun checkJobSessionInactivityExpire(callBack: (Boolean) -> Unit) {
        // Read once: finish() may clear timeJob meanwhile.
        val timeJob = this.timeJob
        if (timeJob != null) {
            // Example: when countMinutes() gives 1, 1 >= 1 reports true and sets the latch, so
            // later checks stay true even after timeJob is cleared.
            if (timeJob.countMinutes() >= DEFAULT_INACTIVITY_SESSION_EXPIRED) {
                hasJob = true
                callBack(true)
                return
            }
        }

        if (!this.hasJob) {
            callBack(false)
            return
        }

        hasJob = true
        callBack(true)
    }

    fun startJobCheckSessionExpire(callBack: (Boolean) -> Unit) {
        if (this.startTimeSessionExpired != null) {
            // Checks every 5 seconds; on expiry a new session id is started
            this.jobSessionExpire?.cancel()
            this.jobSessionExpire = viewModelScope.launch(Dispatchers.Default) {
                while (true) {
                    delay(5000)
                    checkSessionExpire {
                        if (it) {
                            // The new stamp and id begin the next period, but this loop is
                            // cancelled, so nothing watches it until startJobCheckSessionExpire is
                            // called again.
                            this@Session.startTimeSessionExpired = getDateTime()
                            resetId()
                            jobSessionExpire?.cancel()
                        }

                        callBack(it)
                    }
                }
            }


            this.jobSessionExpire?.start()
        }
    }

    private fun checkSessionExpire(callBack: (Boolean) -> Unit) {
        var isExpired = false

        // Read once: finish() may clear it meanwhile.
        val startTimeSessionExpired = this.startTimeSessionExpired
        if (startTimeSessionExpired != null) {
            // Example: with sessionExpiredMin 30, 29 minutes reports false and 30 reports true; a
            // null id always reports false.
            if (startTimeSessionExpired.countMinutes() >= sessionExpiredMin && id != null) {
                isExpired = true
            }
        }
        callBack(isExpired)
    }

    companion object {
        /**
         * Inactivity limit in minutes, compared with countMinutes() of timeJob.
         */
        const val DEFAULT_INACTIVITY_SESSION_EXPIRED = 1
    }
}
