package unnamed

import com.blankj.utilcode.util.ConvertUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    fun format(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    fun isToday(millis: Long): Boolean = daysAgo(millis) == 0

    fun isYesterday(millis: Long): Boolean = daysAgo(millis) == 1

    fun isBeforeYesterday(millis: Long): Boolean = daysAgo(millis) >= 2

    /** A file size as "12.5MB". */
    fun formatSize(bytes: Long): String = ConvertUtils.byte2FitMemorySize(bytes, 1)

    /** A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour; an unset (negative) one as 0:00. */
    fun formatTime(millis: Long): String {
        val seconds = millis.coerceAtLeast(0) / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** Whole calendar days between the day of [millis] and today. */
    private fun daysAgo(millis: Long): Int {
        val day = startOfDay(Calendar.getInstance().apply { timeInMillis = millis })
        val today = startOfDay(Calendar.getInstance())
        return ((today - day + 43_200_000L) / 86_400_000L).toInt()
    }

    private fun startOfDay(c: Calendar): Long {
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
