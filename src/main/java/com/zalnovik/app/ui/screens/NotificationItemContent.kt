/*
 * Renders one lazy-list row as a notification card, given the row's index into items. The row
 * counts as unread when the item's timestamp is later than lastReadTime. The focus requester goes
 * only to the item that comes first in notifications, so focus lands on that entry even when items
 * is ordered differently. A click navigates to the detail route built from the item's id.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController

import com.zalnovik.app.data.model.NotificationData

class NotificationItemContent(
    private val items: List<NotificationData>,
    private val isTv: Boolean,
    private val firstNotificationFocusRequester: FocusRequester,
    private val navController: NavController,
    private val notifications: MutableState<List<NotificationData>>,
    private val lastReadTime: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val notification = items[index]
        // The search matches by id and gives -1 when the item is absent, so such an item never
        // gets the focus requester.
        val originalIndex =
            notifications.value.indexOfFirst {
                it.id == notification.id
            }

        val isUnread = notification.timestamp > lastReadTime.longValue

        val focusReq =
            if (originalIndex == 0) {
                firstNotificationFocusRequester
            } else {
                null
            }

        // Keyed on navController and notification so that recompositions reuse the same click
        // lambda instead of building a new one.
        val onClick =
            remember(navController, notification) {
                {
                    navController.navigate("notification_detail/${notification.id}")
                }
            }

        NotificationPremiumCard(
            notification = notification,
            isTv = isTv,
            isUnread = isUnread,
            focusRequester = focusReq,
            onClick = onClick,
        )
    }
}
