/*
 * Formats byte counts, durations, dates, percentages and transfer speeds as locale-aware display
 * strings.
 */
package com.raldarel.app.core.common

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.math.absoluteValue

object Formatters {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    fun bytes(value: Long, locale: Locale = Locale.getDefault()): String {
        // Any value under 1000, negatives included, prints as whole bytes.
        if (value < 1000) return "${NumberFormat.getIntegerInstance(locale).format(value)} ${UNITS[0]}"
        var number = value.toDouble()
        var unit = 0
        // Units step by 1000, not 1024, and stop at TB.
        while (number.absoluteValue >= 1000 && unit < UNITS.lastIndex) {
            number /= 1000
            unit++
        }
        val format = NumberFormat.getNumberInstance(locale).apply {
            // Example: 1_234_567 becomes 1.234567 MB, shown as 1.2 MB; 123_456 becomes 123.456 KB,
            // shown as 123 KB.
            maximumFractionDigits = if (number >= 100) 0 else 1
            minimumFractionDigits = 0
        }
        return "${format.format(number)} ${UNITS[unit]}"
    }

    fun duration(ms: Long): String {
        // Negative input yields a placeholder rather than a signed time.
        if (ms < 0) return "--:--"
        val totalSeconds = ms / 1_000
        val hours = totalSeconds / 3_600
        val minutes = totalSeconds % 3_600 / 60
        val seconds = totalSeconds % 60
        // Example: 3_725_000 ms is 3725 s, giving 1:02:05; under an hour the hour field is
        // omitted, as in 2:05.
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
        }
    }

    fun dateTime(epochMs: Long, locale: Locale = Locale.getDefault()): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(epochMs))

    fun date(epochMs: Long, locale: Locale = Locale.getDefault()): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(epochMs))

    /**
     * The fraction is scaled by the percent format, so 0.25 formats as 25 percent.
     */
    fun percent(fraction: Float, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getPercentInstance(locale).format(fraction.toDouble())

    fun speed(bytesPerSecond: Long, locale: Locale = Locale.getDefault()): String =
        "${bytes(bytesPerSecond, locale)}/s"
}
