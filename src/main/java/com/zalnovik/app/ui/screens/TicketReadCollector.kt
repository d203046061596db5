/*
 * For each non-null emitted id, sends a read request for the ticket through that id, then calls
 * onReadConfirmed or records an error.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.support.SupportFailure
import com.zalnovik.app.data.support.SupportRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class TicketReadCollector(
    private val repo: SupportRepository,
    private val ticketId: String,
    private val onReadConfirmed: () -> Unit,
    private val error: MutableState<String?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null emissions send no request.
        val wireId = value ?: return
        try {
            repo.request(
                "read",
                mapOf("ticket_id" to ticketId, "through_id" to wireId),
                true,
            )
            onReadConfirmed()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still stops the collecting coroutine.
            throw cancelled
        } catch (failure: Exception) {
            // The SupportFailure text is shown when non-null, and anything else gets the fixed
            // fallback.
            error.value = (failure as? SupportFailure)?.message
                ?: "Не удалось обновить прочтение."
        }
    }
}
