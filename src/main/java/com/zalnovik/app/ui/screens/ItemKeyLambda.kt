/*
 * Maps a list index to a non-null key by applying key to that item.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.NotificationData

private class ItemKeyLambda(
    private val key: (NotificationData) -> Any,
    private val items: List<NotificationData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
