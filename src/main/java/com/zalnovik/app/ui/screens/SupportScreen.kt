/*
 * Runs the support chat: a ticket list with paging and unread badges, and a message thread for the
 * selected ticket. All state lives in holders remembered by SupportScreen; loadTickets and
 * loadMessages write into them, and network calls from the buttons go through the local run
 * helper, which sets busy and turns failures into an error line. Setting selected starts three
 * launched effects keyed on its id: the first message load, scrolling when the message count
 * changes, and a collector on the last message id that starts only after readRetry rises above
 * zero. A failure marked uncertain disables both send buttons until the user re-enables them.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.data.support.SupportEndpointResolver
import com.zalnovik.app.data.support.SupportFailure
import com.zalnovik.app.data.support.SupportRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Reads the latest ticket page and the total unread count over all pages. */
internal suspend fun loadTickets(
    repo: SupportRepository,
    tickets: MutableState<List<JSONObject>>,
    ticketMore: MutableState<Boolean>,
    totalUnread: MutableLongState,
    loaded: MutableState<Boolean>,
) {
    // Missing "tickets" in the reply throws from getJSONArray; the exception reaches the caller
    // and nothing here is changed.
    val items = repo.request("tickets").getJSONArray("tickets")
    val page = items.objects()
    // The unread count is fetched before any state is written, so if it fails the old ticket list
    // stays as it was.
    totalUnread.longValue = repo.unreadCount()
    tickets.value = page
    // A full page means more may follow: 50 tickets shows the "more" button, 49 hides it.
    ticketMore.value = page.size >= 50
    loaded.value = true
}

/**
 * Reads the latest messages of the selected ticket. The list follows the newest message after a
 * send, or when the user was already at the bottom; readRetry restarts the read mark.
 */
internal suspend fun loadMessages(
    repo: SupportRepository,
    messageListState: LazyListState,
    selected: MutableState<JSONObject?>,
    messages: MutableState<List<JSONObject>>,
    sent: MutableState<Boolean>,
    followLatest: MutableState<Boolean>,
    messageMore: MutableState<Boolean>,
    readRetry: MutableIntState,
) {
    // Without a selected ticket there is nothing to load.
    val ticketId = selected.value?.getString("id") ?: return
    val items = repo.request("messages", mapOf("ticket_id" to ticketId)).getJSONArray("messages")
    // A reply for a ticket the user has already left is dropped.
    if (selected.value?.getString("id") != ticketId) return
    // Worked out against the list before it is replaced. The view follows the newest message after
    // a send (sent), on the first load (empty list), or when it could not scroll further down,
    // i.e. the user was already at the bottom.
    followLatest.value = sent.value || messages.value.isEmpty() || !messageListState.canScrollForward
    sent.value = false
    messages.value = items.objects()
    messageMore.value = items.length() >= 50
    // Raising readRetry changes a key of the read effect in SupportScreen, which restarts it; its
    // above-zero check means nothing runs before the first load.
    readRetry.intValue++
}

/**
 * An empty array gives an empty list; any element that is not a JSON object throws.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Only a SupportFailure's message is shown to the user; any other exception, or a null message,
 * gets the fixed Russian text.
 */
private fun supportError(failure: Exception): String =
    (failure as? SupportFailure)?.message ?: "Не удалось загрузить поддержку."

@Composable
fun SupportScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition; signing in elsewhere takes effect only when
    // the screen is composed anew.
    val signedIn = remember { FirebaseAuth.getInstance().currentUser != null }
    val repo = remember { SupportEndpointResolver(context).resolve() }
    val tickets = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val ticketMore = remember { mutableStateOf(false) }
    val totalUnread = remember { mutableLongStateOf(0L) }
    val loaded = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val messages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val sent = remember { mutableStateOf(false) }
    val followLatest = remember { mutableStateOf(true) }
    val messageMore = remember { mutableStateOf(false) }
    val readRetry = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val uncertain = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val ticketListState = rememberLazyListState()
    val messageListState = rememberLazyListState()
    // The three ticket-loading actions are built once over the same state holders and reused on
    // every recomposition.
    val loadTicketsAction = remember { LoadTicketsAction(repo, tickets, ticketMore, totalUnread, loaded) }
    val refreshTicketsAction = remember { LoadTicketsRefreshAction(repo, tickets, ticketMore, totalUnread, loaded) }
    val nestedLoadTicketsAction = remember { LoadTicketsNestedAction(repo, tickets, ticketMore, totalUnread, loaded) }

    // Every call clears the previous error and marks the screen busy until it ends. Cancellation
    // is rethrown so a left screen or changed effect key stops quietly; any other failure becomes
    // the error line, and an uncertain SupportFailure also locks sending.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            error.value = null
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if ((failure as? SupportFailure)?.uncertain == true) uncertain.value = true
                error.value = supportError(failure)
            } finally {
                busy.value = false
            }
        }
    }

    if (signedIn) {
        // Keyed on Unit: the ticket list loads once per entry, and only for a signed-in user.
        LaunchedEffect(Unit) { run { loadTicketsAction() } }
    }
    val ticket = selected.value
    if (ticket != null) {
        val ticketId = ticket.getString("id")
        // Keyed on the ticket id, so opening another ticket cancels this load and starts a new
        // one.
        LaunchedEffect(ticketId) {
            run { LoadMessagesAction(repo, messageListState, selected, messages, sent, followLatest, messageMore, readRetry)() }
        }
        // Restarted per ticket, so the size watcher never sees the previous ticket's messages.
        LaunchedEffect(ticketId) {
            snapshotFlow { messages.value.size }
                .collect(MessageScrollCollector(messageListState, messages, followLatest))
        }
        // The key readRetry.intValue restarts this collector after every message load.
        LaunchedEffect(ticketId, readRetry.intValue) {
            if (readRetry.intValue > 0) {
                snapshotFlow { messages.value.lastOrNull()?.getString("id") }
                    .collect(TicketReadCollector(repo, ticketId, { scope.launch { runCatching { loadTicketsAction() } } }, error))
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101014))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back first closes an open ticket and empties its messages; only from the ticket list
            // does it leave the screen.
            IconButton(
                onClick = {
                    if (selected.value != null) {
                        selected.value = null
                        messages.value = emptyList()
                    } else {
                        navController.popBackStack()
                    }
                },
                content = { backArrowIcon(currentComposer, 0) }
            )
            Text(
                if (ticket == null) "Поддержка" else "Обращение #${ticket.getString("id")}",
                color = Color.White,
                modifier = Modifier.weight(1f)
            )
            // The header badge shows the total across all ticket pages, not just the loaded ones.
            if (signedIn && totalUnread.longValue > 0) {
                Badge { Text(totalUnread.longValue.toString()) }
            }
        }
        if (!signedIn) {
            // Support needs an account: nothing is requested until the user signs in.
            Text(
                "Войдите в аккаунт ZalnoVik, чтобы написать в поддержку.",
                color = Color.White,
                modifier = Modifier.padding(vertical = 12.dp)
            )
            Button(onClick = { navController.navigate("auth") }) { Text("Войти") }
            // Ends the column early, so a signed-out user sees only the sign-in prompt.
            return@Column
        }
        error.value?.let { message ->
            Text(message, color = Color(0xFFFF7D82), modifier = Modifier.padding(vertical = 8.dp))
            // Retry is offered only in the ticket list; inside a ticket the refresh button serves
            // the same role.
            if (ticket == null) {
                TextButton(onClick = { run { loadTicketsAction() } }, content = { retryCheckLabel(currentComposer, 0) })
            }
        }
        if (ticket == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while busy, on a blank draft, or while an uncertain send is pending.
                Button(
                    enabled = !busy.value && draft.value.isNotBlank() && !uncertain.value,
                    onClick = {
                        val text = draft.value
                        run {
                            repo.request("create", mapOf("message" to text), true)
                            draft.value = ""
                            nestedLoadTicketsAction()
                        }
                    },
                    content = { newTicketLabel(currentComposer, 0) }
                )
                TextButton(onClick = { run { refreshTicketsAction() } }, content = { refreshTicketsLabel(currentComposer, 0) })
            }
            // Lets the user allow sending again after checking whether the uncertain message
            // arrived.
            if (uncertain.value) {
                TextButton(onClick = { uncertain.value = false }, content = { allowResendLabel(currentComposer, 0) })
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Опишите вопрос") }
            )
            // Nothing is listed until the first load succeeds, so an empty list is not mistaken
            // for "no tickets".
            if (loaded.value) {
                val list = tickets.value
                LazyColumn(state = ticketListState, modifier = Modifier.weight(1f)) {
                    items(
                        list.size,
                        SupportItemKey({ (it as JSONObject).getString("id") }, list),
                        SupportItemContentType(SupportNullContentType, list)
                    ) { index ->
                        val item = list[index]
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Old messages and paging are cleared before selected changes,
                                    // so the new ticket's first load sees an empty list and
                                    // follows the newest message.
                                    error.value = null
                                    messages.value = emptyList()
                                    messageMore.value = false
                                    selected.value = item
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Обращение #${item.getString("id")}", color = Color.White, modifier = Modifier.weight(1f))
                            // A missing "unread" reads as 0 and shows no badge.
                            val unread = item.optLong("unread")
                            if (unread > 0) Badge { Text(unread.toString()) }
                        }
                    }
                    // Shown only after a full page. The next page is requested before the id of
                    // the last ticket shown, and appended to the list.
                    if (ticketMore.value) {
                        item {
                            TextButton(
                                onClick = {
                                    val before = list.last().getString("id")
                                    run {
                                        val items = repo.request("tickets", mapOf("before_id" to before)).getJSONArray("tickets")
                                        val page = items.objects()
                                        tickets.value = tickets.value + page
                                        ticketMore.value = page.size >= 50
                                    }
                                },
                                content = { moreTicketsLabel(currentComposer, 0) }
                            )
                        }
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (messageMore.value) {
                    TextButton(
                        onClick = {
                            val before = messages.value.first().getString("id")
                            run {
                                val items = repo.request(
                                    "messages",
                                    mapOf("ticket_id" to ticket.getString("id"), "before_id" to before)
                                ).getJSONArray("messages")
                                // A reply that arrives after the user has switched or closed the
                                // ticket is dropped.
                                if (selected.value?.getString("id") != ticket.getString("id")) return@run
                                // Paging back must not jump the view to the bottom, so following
                                // stops before older messages are put in front.
                                followLatest.value = false
                                messages.value = items.objects() + messages.value
                                messageMore.value = items.length() >= 50
                            }
                        },
                        content = { olderMessagesLabel(currentComposer, 0) }
                    )
                }
                TextButton(
                    onClick = {
                        run { reloadSupportMessages(repo, messageListState, selected, messages, sent, followLatest, messageMore, readRetry) }
                    },
                    content = { refreshMessagesLabel(currentComposer, 0) }
                )
            }
            val list = messages.value
            LazyColumn(
                state = messageListState,
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(
                    list.size,
                    SupportItemKey({ (it as JSONObject).getString("id") }, list),
                    SupportItemContentType(SupportNullContentType, list)
                ) { index ->
                    val message = list[index]
                    // Only messages whose sender is "user" are aligned right and drawn blue; every
                    // other sender goes left.
                    val userMessage = message.optString("sender") == "user"
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = if (userMessage) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        Box(
                            modifier = Modifier.background(
                                if (userMessage) Color(0xFF2A3A5C) else Color(0xFF26262E),
                                RoundedCornerShape(14.dp)
                            )
                        ) {
                            MessageBubble(userMessage, message)
                        }
                    }
                }
            }
            if (uncertain.value) {
                // The last send may have reached the server: the user checks the history first.
                TextButton(onClick = { uncertain.value = false }, content = { allowResendLabel(currentComposer, 0) })
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Сообщение") }
            )
            // Uses the same guard as the new-ticket button: not busy, non-blank draft, and no
            // uncertain send pending.
            Button(
                enabled = !busy.value && draft.value.isNotBlank() && !uncertain.value,
                onClick = {
                    val text = draft.value
                    run {
                        // On success the draft is cleared and sent is raised before the reload;
                        // loadMessages reads this flag to follow the newest message and then
                        // clears it.
                        repo.request("send", mapOf("ticket_id" to ticket.getString("id"), "message" to text), true)
                        draft.value = ""
                        sent.value = true
                        loadSupportMessages(repo, messageListState, selected, messages, sent, followLatest, messageMore, readRetry)
                    }
                },
                modifier = Modifier.align(Alignment.End)
            ) { Text("Отправить") }
        }
    }
}
