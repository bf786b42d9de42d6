/*
 * Converts between epoch milliseconds and text forms with locale-dependent SimpleDateFormat
 * patterns, each call building its own formatter. All the members except formatUpdateDate catch
 * exceptions and return "" or 0.
 */
package app.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {

fun formatTimestamp(time: Long?): String {
    return try {
        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        val netDate = time?.let { Date(it) }
        // A null time reaches format as null and throws, so the result is "".
        sdf.format(netDate).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun parseDateToMillis(dateString: String?): Long {
    return try {
        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        val date = dateString?.let { sdf.parse(it) }
        // Null or unparseable input gives 0.
        date?.time ?: 0
    } catch (e: Exception) {
        0L
    }
}

fun formatUpdateDate(updateDate: String): String {
    val df: DateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    // Parsing uses the Date(String) constructor, and any parse failure is thrown to the caller.
    return df.format(Date(updateDate))
}

fun formatDuration(milliseconds: Long): String {
    return try {
        val sdf = SimpleDateFormat("mm:ss", Locale.getDefault())
        // UTC stops a zone offset from shifting the result, e.g. 75000 gives "01:15"; hours are
        // not shown, so 3675000 also gives "01:15".
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        sdf.format(Date(milliseconds)).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
}
