/*
 * Maps every notification to null, whatever its contents.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.NotificationData

private object NullItemKey : (NotificationData) -> Any? {
    override fun invoke(item: NotificationData): Any? = null
}
