/*
 * Shows the notification list and a single-notification detail view, both filled by fetching the
 * full list through NotificationsManager. The list screen fetches once, sorts with
 * NotificationTimestampComparator and passes the rows, TV flag, focus requester, navController and
 * both state holders to NotificationItemContent, which renders each index. NotificationPremiumCard
 * is a clickable card with an optional red unread dot. The detail screen fetches the same list
 * again, picks the entry whose id matches and records its timestamp with markAsRead. In both
 * screens a failed fetch becomes an empty list instead of an error.
 */
package com.zalnovik.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zalnovik.app.data.model.NotificationData
import com.zalnovik.app.utils.NotificationsManager

/** The server's notifications, newest first; a dot marks those newer than the last read time. */
@Composable
fun NotificationsScreen(navController: NavController) {
    val context = LocalContext.current
    // True on devices that declare the leanback (Android TV) feature; it is passed on to the row
    // content.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback")
    val notifications = remember { mutableStateOf<List<NotificationData>>(emptyList()) }
    // The stored last read time is read once, when the screen first composes. It is kept in state,
    // and the row content receives the holder itself rather than its value.
    val lastReadTime = remember { mutableLongStateOf(NotificationsManager.getLastReadTime(context)) }
    val firstNotificationFocusRequester = remember { FocusRequester() }
    // The Unit key makes the fetch run once each time the screen enters composition, not on
    // recomposition. A throwing fetch leaves only the heading, with no error text and no retry.
    LaunchedEffect(Unit) {
        notifications.value = runCatching { NotificationsManager.fetchNotifications() }.getOrDefault(emptyList())
            .sortedWith(NotificationTimestampComparator())
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp)) {
        Text("Уведомления", color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(12.dp))
        val items = notifications.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // items is the list read in this composition, so a new list from the effect recomposes
            // this scope and rebuilds the row content.
            val itemContent = NotificationItemContent(items, isTv, firstNotificationFocusRequester, navController, notifications, lastReadTime)
            // Called on the class itself: the Compose compiler gives a class no bridge for the function type.
            items(items.size) { index -> itemContent.invoke(this, index) }
        }
    }
}

@Composable
fun NotificationPremiumCard(
    notification: NotificationData,
    isTv: Boolean,
    isUnread: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // The focus requester is attached only when one is given. Padding is 20 dp on TV and 12 dp
    // elsewhere.
    Row(
        Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(Color(0xFF1E1E1E))
            .clickable(onClick = onClick)
            .padding(if (isTv) 20.dp else 12.dp),
    ) {
        if (isUnread) {
            // The dot has no text, so its content description is what lets screen readers announce
            // the unread state.
            Box(Modifier.padding(end = 8.dp).size(8.dp).background(Color.Red, CircleShape).semantics { contentDescription = "Непрочитано" })
        }
        Column {
            Text(notification.title, color = Color.White, fontSize = 16.sp)
            // The card shows at most two lines of the message; the detail screen shows it in full.
            Text(notification.message, color = Color.LightGray, fontSize = 14.sp, maxLines = 2)
        }
    }
}

/** One notification; opening it marks it read. Its film token opens the film, its download link opens outside the app. */
@Composable
fun NotificationDetailScreen(navController: NavController, notificationId: Int) {
    val context = LocalContext.current
    val notification = remember { mutableStateOf<NotificationData?>(null) }
    // Keyed on notificationId, so a new id reruns the effect. There is no lookup by id; the whole
    // list is fetched and searched. On no match or a failed fetch the value stays null and nothing
    // is marked read.
    LaunchedEffect(notificationId) {
        notification.value = runCatching { NotificationsManager.fetchNotifications() }.getOrDefault(emptyList())
            .firstOrNull { it.id == notificationId }
        // markAsRead receives the notification's timestamp, not its id.
        notification.value?.let { NotificationsManager.markAsRead(context, it.timestamp) }
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp)) {
        // This returns only from the Column content, so the screen stays an empty black column
        // until the notification loads, or for good if it is not found.
        val n = notification.value ?: return@Column
        Text(n.title, color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(12.dp))
        Text(n.message, color = Color.LightGray, fontSize = 16.sp)
        n.movieToken?.let { token ->
            Spacer(Modifier.height(16.dp))
            // The route is built from the token, so token abc navigates to "movie/abc".
            Button(onClick = { navController.navigate("movie/$token") }) { Text("Смотреть") }
        }
        n.downloadUrl?.let { url ->
            Spacer(Modifier.height(16.dp))
            Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("Скачать") }
        }
    }
}
