/*
 * Callback contract for session countdown; the flag tells whether the session expired.
 */
package th.co.dalretec.interfaces

interface SessionListener {
    fun onSessionCountDown(isExpire: Boolean)
}
