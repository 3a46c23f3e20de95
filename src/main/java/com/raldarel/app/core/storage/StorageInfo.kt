/*
 * Derives used space and its share of the total from total and free byte counts.
 */
package com.raldarel.app.core.storage

/** الحيز الإجمالي/المستخدم/الحر. */
data class StorageInfo(val totalBytes: Long, val freeBytes: Long) {
    val usedBytes: Long get() = (totalBytes - freeBytes).coerceAtLeast(0)
    /**
     * A zero total returns 0f rather than dividing by zero.
     */
    val usedFraction: Float get() = if (totalBytes > 0) usedBytes.toFloat() / totalBytes else 0f
}
