/*
 * Lists the send states stored in a record's statusSent. Dummy tags the placeholder rows.
 */
package th.co.dalretec.constants

enum class StatusTicker {
    WAITING,
    SUCCESSFULLY,
    Failed,
    Dummy
}
