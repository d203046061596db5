package com.zalnovik.app.ui.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class PeriodicRefresh : suspend (FlowCollector<Unit>) -> Unit {
    /**
     * Сразу, а затем раз в минуту выдаёт сигнал на обновление.
     */
    override suspend fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
        while (true) {
            // Sixty seconds between signals; the loop ends only when the collector is cancelled.
            delay(60000L)
            collector.emit(Unit)
        }
    }
}
