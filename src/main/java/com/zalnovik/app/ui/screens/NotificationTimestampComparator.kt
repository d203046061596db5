/*
 * Sorts notifications newest first, because b is compared with a, so larger timestamps come
 * earlier.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.NotificationData

import kotlin.comparisons.compareValues

class NotificationTimestampComparator : Comparator<NotificationData> {
    override fun compare(
        a: NotificationData,
        b: NotificationData,
    ): Int = compareValues(b.timestamp, a.timestamp)
}
