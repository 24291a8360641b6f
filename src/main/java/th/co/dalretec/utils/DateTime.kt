/*
 * Extension helpers that format, parse and measure LocalDateTime values against the current local
 * clock. Strings made by LocalDateTime.toString are read back with ISO parsing, while countDay
 * alone expects a custom pattern. The count functions return whole units elapsed until now,
 * truncated, and negative for times in the future.
 */
package th.co.dalretec.utils

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

//#region LocalDateTime
fun LocalDateTime.toString(format: String): String {
    return DateTimeFormatter.ofPattern(format).format(this)
}

fun String.toLocalDateTime(): LocalDateTime {
    return LocalDateTime.parse(this)
}

fun getDateTime(): LocalDateTime {
    return LocalDateTime.now()
}

fun String.countDay(): Long {
    val startDateValue =
        LocalDateTime.parse(this, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"))
    val endDateValue = getDateTime()
    return ChronoUnit.DAYS.between(startDateValue, endDateValue)
}

fun String.countMinutes(): Long {
    val startDateValue =
        LocalDateTime.parse(this)
    val endDateValue = getDateTime()
    // ChronoUnit.between truncates: 10:00:50 to 10:02:10 gives 1, not 2.
    return ChronoUnit.MINUTES.between(startDateValue, endDateValue)
}

fun LocalDateTime.countMinutes(): Long {
    return ChronoUnit.MINUTES.between(this, getDateTime())
}


fun LocalDateTime.countSeconds(): Long {
    return ChronoUnit.SECONDS.between(this, getDateTime())
}
//#endregion
