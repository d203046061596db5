package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.model.NewEpisode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Тело блока `supervisorScope { … }` из [HomeViewModel.loadAllCategories],
 * выделенное в класс.
 */
internal class LoadAllCategoriesBlock(
    private val viewModel: HomeViewModel,
    private val generation: Long,
    private val launchScope: kotlinx.coroutines.CoroutineScope,
    private val started: Long,
) {
    /**
     * Collects every section into local flows first and publishes them only after all three
     * loaders finish, so the model's fields change together rather than one section at a time.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val content = scope.run {
            val newMovies = MutableStateFlow<List<Movie>>(emptyList())
            val newEpisodes = MutableStateFlow<List<NewEpisode>>(emptyList())
            val movieCategory = MutableStateFlow<List<Movie>>(emptyList())
            val serialCategory = MutableStateFlow<List<Movie>>(emptyList())
            val cartoonCategory = MutableStateFlow<List<Movie>>(emptyList())
            val animeCategory = MutableStateFlow<List<Movie>>(emptyList())
            val animeSerialCategory = MutableStateFlow<List<Movie>>(emptyList())
            val tvShowCategory = MutableStateFlow<List<Movie>>(emptyList())
            val popularMovies = MutableStateFlow<List<Movie>>(emptyList())
            val homeBanners = MutableStateFlow<List<HomeBanner>>(emptyList())
            val popularTokens = MutableStateFlow<List<String>>(emptyList())
            // Кэш деталей по id: первое обращение запускает запрос,
            // последующие ждут тот же Deferred.
            val details: MutableMap<String, Deferred<MovieDetail?>> = java.util.concurrent.ConcurrentHashMap()

            // Категории, топ и баннеры грузятся параллельно; дальше ждём все три.
            joinAll(
                launch { CategoriesLoader(newMovies, viewModel, scope, generation, launchScope, newEpisodes, movieCategory, serialCategory, cartoonCategory, animeCategory, animeSerialCategory, tvShowCategory, started)() },
                launch {
                    // The closure's `this` is this launch's scope, where the top details run.
                    runSection(viewModel, scope, generation, launchScope, "top", popularMovies) {
                        // `details` is the same map that `loadBanners` gets, so an id requested by
                        // both the top section and the banners is fetched once.
                        TopTokensLoader(viewModel, popularTokens, launchScope, generation, this, details, scope)()
                    }
                    // Reached even when the section failed, because `section` catches ordinary
                    // exceptions. Cancellation still skips it.
                    timing(started, "top ready")
                },
                launch { viewModel.loadBanners(homeBanners, this, details, scope, launchScope, generation, started) },
            )

            // Checked again after `joinAll`, before the results are turned into `HomeContent` and
            // published.
            checkCurrent(launchScope, generation, viewModel)
            HomeContent(
                newMovies = newMovies.value,
                newEpisodes = newEpisodes.value,
                movieCategory = movieCategory.value,
                serialCategory = serialCategory.value,
                cartoonCategory = cartoonCategory.value,
                animeCategory = animeCategory.value,
                animeSerialCategory = animeSerialCategory.value,
                tvShowCategory = tvShowCategory.value,
                popularMovies = popularMovies.value,
                homeBanners = homeBanners.value,
                popularTokens = popularTokens.value,
            )
        }
        // Публикуем собранный результат в поля модели.
        viewModel._newMovies.value = content.newMovies
        // Individual fields are written first and `_content` last, so anything reading `_content`
        // sees the same values as the fields.
        viewModel._newEpisodes.value = content.newEpisodes
        viewModel._movieCategory.value = content.movieCategory
        viewModel._serialCategory.value = content.serialCategory
        viewModel._cartoonCategory.value = content.cartoonCategory
        viewModel._animeCategory.value = content.animeCategory
        viewModel._animeSerialCategory.value = content.animeSerialCategory
        viewModel._tvShowCategory.value = content.tvShowCategory
        viewModel._popularMovies.value = content.popularMovies
        viewModel._homeBanners.value = content.homeBanners
        viewModel._popularTokens.value = content.popularTokens
        viewModel._content.value = content
    }

    companion object {
        /**
         * Достаёт (или создаёт) Deferred с деталью фильма — один
         * запрос на id в пределах одной сборки.
         */
        internal suspend fun detail(
            details: MutableMap<String, Deferred<MovieDetail?>>,
            viewModelScope: kotlinx.coroutines.CoroutineScope,
            viewModel: HomeViewModel,
            generationScope: kotlinx.coroutines.CoroutineScope,
            expectedGeneration: Long,
            movieId: String,
        ): MovieDetail? = details.getOrPut(movieId) {
            // The request runs in `viewModelScope`, not the caller's scope, so a shared `Deferred`
            // does not depend on whichever caller created it first.
            viewModelScope.async { DetailLoader(viewModel, movieId, generationScope, expectedGeneration)() }
        }.await()

        /**
         * Загружает одну секцию: пишет результат в [target], ошибку или
         * пустой результат — в `_sectionErrors`, а по завершении отмечает
         * секцию в `_completedSections`, если сборка ещё актуальна.
         */
        internal suspend fun <T> runSection(
            model: HomeViewModel,
            scope: kotlinx.coroutines.CoroutineScope,
            generation: Long,
            launchScope: kotlinx.coroutines.CoroutineScope,
            label: String,
            flow: MutableStateFlow<List<T>>,
            fetch: suspend () -> List<T>,
        ) {
            try {
                val value = fetch()
                // Checked after `fetch` returns and before `flow` is written, the same check the
                // catch branch makes.
                checkCurrent(launchScope, generation, model)
                flow.value = value
                // An empty list is still written to `flow`, but it is also recorded as a section
                // error.
                if (value.isEmpty()) {
                    model._sectionErrors.value =
                        model._sectionErrors.value + (label to "Нет данных или запрос завершился ошибкой")
                }
            } catch (e: CancellationException) {
                // On the JVM, `kotlinx.coroutines.CancellationException` is this same class.
                // Rethrowing it keeps the `Exception` catch below from swallowing cancellation.
                throw e
            } catch (e: Exception) {
                // Checked before the error is recorded, the same as on the success path.
                checkCurrent(launchScope, generation, model)
                model._sectionErrors.value = model._sectionErrors.value + (label to "Ошибка загрузки секции")
            } finally {
                // Секция считается завершённой при любом исходе,
                // если скоуп жив и сборка всё ещё текущая.
                if (scope.isActive && generation == model.loadGeneration) {
                    // A label is added once per call. A set of keys, for example "top", is what
                    // callers can watch to see which sections have finished.
                    model._completedSections.value = model._completedSections.value + label
                }
            }
        }
    }
}
