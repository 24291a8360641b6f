/*
 * Callback contract for debug-mode listeners: receives status changes, error messages, and record
 * lists split into all, failed, finished and sending.
 */
package th.co.dalretec.interfaces

import th.co.dalretec.constants.StatusTicker
import th.co.dalretec.models.RecordInfoDebugMode

interface DebugModeInterface {
    fun onStatusEventDebugMode(status: StatusTicker)
    fun onDataOnChangeDebugMode(recordData: List<RecordInfoDebugMode>, recordDataFailed:  List<RecordInfoDebugMode>, recordDataFinished:  List<RecordInfoDebugMode>, recordDataSending:  List<RecordInfoDebugMode>)
    fun onErrorDebugMode(message: String)
}
