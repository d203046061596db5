/*
 * Runs loadTickets with a captured repository and ticket states, giving the refresh path its own
 * invokable object.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.support.SupportRepository
import org.json.JSONObject

internal class LoadTicketsRefreshAction(
    private val repo: SupportRepository,
    private val tickets: MutableState<List<JSONObject>>,
    private val ticketMore: MutableState<Boolean>,
    private val totalUnread: MutableLongState,
    private val loaded: MutableState<Boolean>,
) {
    /**
     * Nothing is cached here, so each invoke starts a fresh loadTickets call with the same states.
     */
    suspend operator fun invoke() {
        loadTickets(repo, tickets, ticketMore, totalUnread, loaded)
    }
}
