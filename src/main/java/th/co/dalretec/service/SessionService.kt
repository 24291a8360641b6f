/*
 * Keeps a session id, a session start time and an inactivity stamp in the private "session" shared
 * preferences and reports expiry to listeners. start() writes a fresh UUID and start time, and
 * finish() removes them together with the inactivity stamp. startJobCheckSessionExpire polls
 * checkSessionExpire every 5 seconds; once the start time is at least sessionExpiredMin old, it
 * writes a new time and id and tells sessionListener. Inactivity is tracked apart:
 * startSessionInactivityExpire stops polling and stamps the time, checkJobSessionInactivityExpire
 * tests it against sessionAutoExpireMin, and endSessionInactivityExpire clears it.
 */
package th.co.dalretec.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import th.co.dalretec.constants.Default
import th.co.dalretec.interfaces.SessionListener
import th.co.dalretec.interfaces.SessionTerminateListener
import th.co.dalretec.utils.countMinutes
import th.co.dalretec.utils.getDateTime
import th.co.dalretec.utils.toLocalDateTime

/**
 * The view model keeps a Context in a field, which this lint check otherwise flags.
 */
@SuppressLint("StaticFieldLeak")
class SessionService(
    mContext: Context,
    sessionListener: SessionListener,
    sessionTerminate: SessionTerminateListener
) : ViewModel() {

    var context = mContext
    var sessionListener: SessionListener = sessionListener
    var sessionTerminate: SessionTerminateListener = sessionTerminate
    internal var jobSessionExpire: Job? = null
    /**
     * Limit in minutes, counted from the stored start time; only a positive value from
     * setSessionExpired replaces it.
     */
    private var sessionExpiredMin = Default.DEFAULT_SESSION_EXPIRED_MIN
    /**
     * Limit in minutes, counted from the inactivity stamp.
     */
    private var sessionAutoExpireMin = Default.DEFAULT_AUTO_EXPIRED_MIN

    init {
        // A stored inactivity stamp found at construction is passed to onTerminateLast; init
        // leaves the stamp in place.
        if (getSessionInactivityTime(context) != null) {
            sessionTerminate.onTerminateLast(getSessionInactivityTime(context)!!.toLocalDateTime())
        }
    }

    @Synchronized
    fun start() {
        resetId(context)
        saveSessionTime(context)
    }

    @Synchronized
    fun finish() {
        // With no id stored, nothing is removed, not even an inactivity stamp.
        if (getSessionId(context) != null) {
            clearSessionTime(context)
            clearSessionInactivityTime(context)
        }
    }

    fun hasSession(): Boolean {
        return getSessionId(context) != null
    }

    fun setSessionExpired(expired: Int) {
        // Zero or negative values are ignored and the previous limit stays.
        if (expired > 0) {
            sessionExpiredMin = expired
        }
    }

    fun setSessionAutoExpired(expired: Int) {
        if (expired > 0) {
            sessionAutoExpireMin = expired
        }
    }

    fun checkJobSessionInactivityExpire(callBack: (isExpire: Boolean, expireDateTime: LocalDateTime?) -> Unit) {
        // Read once: finish() on another thread may remove the stamp while this runs.
        val inactivityTime = getSessionInactivityTime(context)
        // Both a start time and an inactivity stamp are needed; otherwise the callback gets
        // (false, null).
        if (getSessionTime(context) != null && inactivityTime != null) {
            // Minutes are whole and truncated: with the stamp at 10:00 and a limit of 15, the
            // callback gets (true, 10:15) from 10:15 onward. The reported time is stamp plus
            // limit, not now.
            if (inactivityTime.countMinutes() >= sessionAutoExpireMin) {
                callBack(
                    true,
                    inactivityTime.toLocalDateTime().plusMinutes(sessionAutoExpireMin.toLong())
                )
                return
            }
        }
        callBack(false, null)
    }

    fun checkSessionExpire(callBack: (Boolean) -> Unit) {
        // Read once, as in checkJobSessionInactivityExpire: finish() may remove it meanwhile.
        val sessionTime = getSessionTime(context)
        val expire =
            if (sessionTime != null) {
                // The id is checked too, so a start time without an id never counts as expired.
                sessionTime.countMinutes() >= sessionExpiredMin
                        && getSessionId(context) != null
            } else {
                false
            }
        callBack(expire)
    }

    @Synchronized
    fun getId(): String? {
        return getSessionId(context)
    }

    fun endSessionInactivityExpire() {
        clearSessionInactivityTime(context)
    }

    fun startSessionInactivityExpire() {
        // Polling stops so the start-time check cannot renew the session while the inactivity
        // stamp runs.
        endJobCheckSessionExpire()
        // Only the first call stamps; repeated calls keep the earliest time.
        if (getSessionInactivityTime(context) == null) {
            saveSessionInactivityTime(context)
        }
    }

    private fun endJobCheckSessionExpire() {
        jobSessionExpire?.cancel();jobSessionExpire = null
    }

    fun startJobCheckSessionExpire() {
        endJobCheckSessionExpire()
        // With no start time no job starts, and any earlier job has already been cancelled.
        if (getSessionTime(context) != null) {
            // Checks every 5 seconds; on expiry a new session is started and the job stops. Clearing
            // this view model cancels it.
            jobSessionExpire = viewModelScope.launch(Dispatchers.Default) {
                while (true) {
                    // The first check runs 5 seconds after launch.
                    delay(5000)
                    checkSessionExpire { isExpire ->
                        if (isExpire) {
                            // The new start time makes the next check count from now. Cancelling
                            // from inside does not stop this callback: onSessionCountDown(true)
                            // still runs, and the loop ends at the next delay.
                            saveSessionTime(context)
                            resetId(context)
                            jobSessionExpire?.cancel()
                        }
                        sessionListener.onSessionCountDown(isExpire)
                    }
                }
            }
            // launch already schedules the coroutine with the default start mode, so this call has
            // no further effect.
            jobSessionExpire?.start()
        }
    }

    internal fun saveSessionTime(context: Context) {
        val pref = getSharedPreference(context)!!.edit()
        // LocalDateTime.toString writes ISO-8601, which toLocalDateTime and countMinutes read back
        // with LocalDateTime.parse.
        pref.putString("sessionTime", getDateTime().toString())
        pref.apply()
    }

    internal fun resetId(context: Context) {
        val pref = getSharedPreference(context)!!.edit()
        pref.putString("sessionId", UUID.randomUUID().toString())
        pref.apply()
    }

    private fun saveSessionInactivityTime(context: Context) {
        val pref = getSharedPreference(context)!!.edit()
        pref.putString("sessionInactivityTime", getDateTime().toString())
        pref.apply()
    }

    private fun getSessionId(context: Context): String? {
        return getSharedPreference(context)?.getString("sessionId", null)
    }

    private fun getSessionInactivityTime(context: Context): String? {
        return getSharedPreference(context)?.getString("sessionInactivityTime", null)
    }

    private fun clearSessionInactivityTime(context: Context) {
        val edit = getSharedPreference(context)!!.edit()
        edit.remove("sessionInactivityTime")
        edit.apply()
    }

    private fun clearSessionTime(context: Context) {
        val edit = getSharedPreference(context)!!.edit()
        edit.remove("sessionTime")
        // The id goes with the start time, so hasSession and getId report no session afterwards.
        edit.remove("sessionId")
        edit.apply()
    }

    private fun getSessionTime(context: Context): String? {
        return getSharedPreference(context)?.getString("sessionTime", null)
    }

    private fun getSharedPreference(context: Context): SharedPreferences? {
        // Every accessor opens the same named file, so instances sharing one app context share one
        // session state.
        return context.getSharedPreferences("session", Context.MODE_PRIVATE)
    }
}
