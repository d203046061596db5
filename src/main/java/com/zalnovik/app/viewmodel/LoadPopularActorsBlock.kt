package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.repository.PopularActors
import java.util.concurrent.CancellationException

/**
 * Тело корутины загрузки популярных актёров из
 * [HomeViewModel.loadAllCategories], выделенное в класс.
 */
internal class LoadPopularActorsBlock(
    private val viewModel: HomeViewModel,
) {
    /**
     * This block reads `popularTokens` from `_content`, so it sees only tokens that have already
     * been published there.
     */
    suspend operator fun invoke() {
        try {
            viewModel._popularActors.value =
                PopularActors.load(viewModel.repository, viewModel._content.value.popularTokens)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not treated as a load error that would clear the
            // list.
            throw e
        } catch (e: Exception) {
            // При ошибке показываем пустой список актёров.
            viewModel._popularActors.value = emptyList()
        }
    }
}
