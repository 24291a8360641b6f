package th.co.dalretec.service

import th.co.dalretec.models.RecordInfoDebugMode
import th.co.dalretec.constants.StatusTicker

/**
 * Callbacks for debug mode.
 */
interface DebugModeInterface {

    /**
     * on status event occurred.
     *
     * @param status identify's status , see [StatusTicker].
     */
    fun onStatusEventDebugMode(status: StatusTicker)

    /**
     * called when the recorded event data changes.
     *
     * @param recordData list of [RecordInfoDebugMode]
     *
     * @param recordDataFailed list of [RecordInfoDebugMode]
     *
     * @param recordDataFinished list of [RecordInfoDebugMode]
     */
    fun onDataOnChangeDebugMode(
        recordData: List<RecordInfoDebugMode>,
        recordDataFailed: List<RecordInfoDebugMode>,
        recordDataFinished: List<RecordInfoDebugMode>,
    )

    /**
     * called when error occurred in debug mode
     *
     * @param message error message.
     */
    fun onErrorDebugMode(message: String)
}
