/*
 * Loads and posts movie comments through a JSON API over OkHttp, and turns server replies into
 * result objects; failures come back as values with success=false, a short error code and a
 * user-facing message rather than as exceptions. getComments, addComment and replyToComment first
 * check their input locally and then call executeAuthorizedRequest. That method checks sign-in and
 * the selected profile, gets an ID token, and retries once with a forced refresh if the server
 * rejects the token. executeRequest builds the POST body and parses the reply on the IO
 * dispatcher. One CommentsApiResponse shape serves both endpoints.
 */
package com.zalnovik.app.utils

import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Singleton, so the Gson instance and the OkHttp client with its timeouts are shared by every
 * call.
 */
object CommentsManager {

    private const val TAG = "CommentsManager"

    /**
     * getComments posts to LIST_URL and addInternal posts to ADD_URL; both values are used as
     * given.
     */
    private val LIST_URL = InternalUrls.u20
    private val ADD_URL = InternalUrls.u21

    private val gson = Gson()

    // ✅ OkHttp клиент с таймаутами
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    // ============================================================
    // Модели данных
    // ============================================================
    data class CommentsResult(
        val success: Boolean,
        val comments: List<Comment>,
        val page: Int = 1,
        val perPage: Int = 20,
        val totalCount: Int = 0,
        val totalPages: Int = 0,
        val hasMore: Boolean = false,
        val commentsCount: Int = comments.size,
        val error: String? = null,
        val message: String? = null,
        val disabledForKids: Boolean = false
    )

    /**
     * On success the id fields and status are copied from the server reply; on failure only error,
     * message and disabledForKids are filled.
     */
    data class AddCommentResult(
        val success: Boolean,
        val commentId: Long? = null,
        val parentId: Long? = null,
        val rootId: Long? = null,
        val status: String? = null,
        val error: String? = null,
        val message: String? = null,
        val disabledForKids: Boolean = false
    )

    /**
     * Built only by toComment: replies nest to any depth and profile is always present, with an
     * empty name when the server sent no profile.
     */
    data class Comment(
        val id: Long,
        val parentId: Long?,
        val rootId: Long?,
        val text: String,
        val likesCount: Int,
        val createdAt: String?,
        val profile: CommentProfile,
        val replyTo: ReplyTo? = null,
        val repliesCount: Int = 0,
        val replies: List<Comment> = emptyList()
    )

    data class CommentProfile(
        val publicId: String?,
        val name: String,
        val avatar: String?
    )

    data class ReplyTo(
        val publicId: String?,
        val name: String
    )

    // ============================================================
    // Модели ответа сервера
    // ============================================================
    private data class ServerComment(
        val id: Long,
        @SerializedName("parent_id") val parentId: Long? = null,
        @SerializedName("root_id") val rootId: Long? = null,
        val text: String,
        @SerializedName("likes_count") val likesCount: Int = 0,
        @SerializedName("created_at") val createdAt: String? = null,
        val profile: ServerProfile? = null,
        @SerializedName("reply_to") val replyTo: ServerReplyTo? = null,
        @SerializedName("replies_count") val repliesCount: Int? = null,
        val replies: List<ServerComment>? = null
    )

    /**
     * Every field is nullable with a default, so a profile object with missing keys still parses.
     */
    private data class ServerProfile(
        @SerializedName("public_id") val publicId: String? = null,
        val name: String? = null,
        val avatar: String? = null
    )

    private data class ServerReplyTo(
        @SerializedName("public_id") val publicId: String? = null,
        val name: String? = null
    )

    /**
     * One reply shape for both endpoints: list calls fill page, counts and comments, add calls
     * fill commentId, parentId, rootId and status, and the fields a call does not use stay null.
     * executeAuthorizedRequest also builds it locally for failures found before any network call.
     */
    private data class CommentsApiResponse(
        val success: Boolean = false,
        val error: String? = null,
        val message: String? = null,

        @SerializedName("movie_token") val movieToken: String? = null,
        @SerializedName("profile_public_id") val profilePublicId: String? = null,
        val page: Int? = null,
        @SerializedName("per_page") val perPage: Int? = null,
        @SerializedName("total_count") val totalCount: Int? = null,
        @SerializedName("total_pages") val totalPages: Int? = null,
        @SerializedName("has_more") val hasMore: Boolean? = null,
        @SerializedName("comments_count") val commentsCount: Int? = null,
        val comments: List<ServerComment>? = null,

        @SerializedName("comment_id") val commentId: Long? = null,
        @SerializedName("parent_id") val parentId: Long? = null,
        @SerializedName("root_id") val rootId: Long? = null,
        val status: String? = null
    )

    suspend fun getComments(
        movieToken: String,
        page: Int = 1
    ): CommentsResult {
        val token = movieToken.trim()
        // Page is clamped to at least 1, so 0 or -3 is sent as 1.
        val safePage = page.coerceAtLeast(1)

        // A blank token after trimming fails here without touching the network.
        if (token.isBlank()) {
            return CommentsResult(
                success = false,
                comments = emptyList(),
                error = "missing_movie_token",
                message = "Не указан фильм"
            )
        }

        // Null here means the request threw or the body was blank; auth and profile failures
        // arrive as non-null responses with success=false.
        val response = executeAuthorizedRequest(
            url = LIST_URL,
            movieToken = token,
            text = null,
            parentId = null,
            page = safePage
        ) ?: return CommentsResult(
            success = false,
            comments = emptyList(),
            error = "network_error",
            message = "Не удалось загрузить комментарии"
        )

        // The requested page is echoed back, and disabledForKids is derived only from the exact
        // error code.
        if (!response.success) {
            Log.w(TAG, "list.php: ${response.error} ${response.message.orEmpty()}")
            return CommentsResult(
                success = false,
                comments = emptyList(),
                page = safePage,
                error = response.error,
                message = response.message,
                disabledForKids = response.error == "comments_disabled_for_kids"
            )
        }

        // Each top-level comment is converted recursively, replies included.
        val comments = (response.comments ?: emptyList()).map { it.toComment() }

        // Missing paging fields fall back: page to the requested one, perPage to 20, totals to 0,
        // hasMore to false. commentsCount falls back to the number of top-level comments received,
        // not counting replies.
        return CommentsResult(
            success = true,
            comments = comments,
            page = response.page ?: safePage,
            perPage = response.perPage ?: 20,
            totalCount = response.totalCount ?: 0,
            totalPages = response.totalPages ?: 0,
            hasMore = response.hasMore ?: false,
            commentsCount = response.commentsCount ?: comments.size
        )
    }

    // ============================================================
    // Добавление / ответ
    // ============================================================
    suspend fun addComment(
        movieToken: String,
        text: String
    ): AddCommentResult {
        return addInternal(
            movieToken = movieToken,
            text = text,
            parentId = null
        )
    }

    suspend fun replyToComment(
        movieToken: String,
        parentId: Long,
        text: String
    ): AddCommentResult {
        // Zero or negative ids are rejected before any validation of token or text.
        if (parentId <= 0L) {
            return AddCommentResult(
                success = false,
                error = "invalid_parent_id",
                message = "Некорректный комментарий для ответа"
            )
        }

        return addInternal(
            movieToken = movieToken,
            text = text,
            parentId = parentId
        )
    }

    /**
     * Checks run in this order: blank token, then trimmed length below 2, then above 1000. For
     * example, "  a  " trims to "a" of length 1 and gives comment_too_short. The length counts
     * UTF-16 chars, so 1000 is allowed and 1001 is not.
     */
    private suspend fun addInternal(
        movieToken: String,
        text: String,
        parentId: Long?
    ): AddCommentResult {
        val token = movieToken.trim()
        val cleanText = text.trim()

        if (token.isBlank()) {
            return AddCommentResult(
                success = false,
                error = "missing_movie_token",
                message = "Не указан фильм"
            )
        }

        if (cleanText.length < 2) {
            return AddCommentResult(
                success = false,
                error = "comment_too_short",
                message = "Комментарий слишком короткий"
            )
        }

        if (cleanText.length > 1000) {
            return AddCommentResult(
                success = false,
                error = "comment_too_long",
                message = "Комментарий слишком длинный"
            )
        }

        // page is null, so no page key is sent, and the trimmed text is what reaches the server.
        val response = executeAuthorizedRequest(
            url = ADD_URL,
            movieToken = token,
            text = cleanText,
            parentId = parentId,
            page = null
        ) ?: return AddCommentResult(
            success = false,
            error = "network_error",
            message = "Не удалось отправить комментарий"
        )

        if (!response.success) {
            Log.w(TAG, "add.php: ${response.error} ${response.message.orEmpty()}")
            return AddCommentResult(
                success = false,
                error = response.error,
                message = response.message,
                disabledForKids = response.error == "comments_disabled_for_kids"
            )
        }

        // The fallback message picks reply or comment wording from the local parentId argument,
        // not from the parentId the server echoed.
        return AddCommentResult(
            success = true,
            commentId = response.commentId,
            parentId = response.parentId,
            rootId = response.rootId,
            status = response.status,
            message = response.message ?: if (parentId != null) {
                "Ответ отправлен на модерацию"
            } else {
                "Комментарий отправлен на модерацию"
            }
        )
    }


    /**
     * When replies_count is absent, repliesCount is the size of the nested list; for example, 3
     * nested replies and no count gives 3. A missing profile or reply name becomes an empty
     * string.
     */
    private fun ServerComment.toComment(): Comment {
        return Comment(
            id = id,
            parentId = parentId,
            rootId = rootId,
            text = text,
            likesCount = likesCount,
            createdAt = createdAt,
            profile = CommentProfile(
                publicId = profile?.publicId,
                name = profile?.name.orEmpty(),
                avatar = profile?.avatar
            ),
            replyTo = replyTo?.let {
                ReplyTo(
                    publicId = it.publicId,
                    name = it.name.orEmpty()
                )
            },
            repliesCount = repliesCount ?: replies.orEmpty().size,
            replies = replies.orEmpty().map { it.toComment() }
        )
    }

    /**
     * Gates run in order: sign-in, then profile, then token. Each failure returns a local response
     * instead of null, so null can only come from executeRequest.
     */
    private suspend fun executeAuthorizedRequest(
        url: String,
        movieToken: String,
        text: String?,
        parentId: Long?,
        page: Int?
    ): CommentsApiResponse? {
        if (!AllaAuthManager.isSignedIn()) {
            Log.w(TAG, "Пользователь не авторизован")
            return CommentsApiResponse(
                success = false,
                error = "not_signed_in",
                message = "Войдите в аккаунт"
            )
        }

        // A profile id that is blank after trimming counts as not selected; the return inside run
        // exits the whole function.
        val profilePublicId = AllaAuthManager.currentProfilePublicId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: run {
                Log.w(TAG, "Не выбран профиль")
                return CommentsApiResponse(
                    success = false,
                    error = "profile_not_selected",
                    message = "Сначала выберите профиль"
                )
            }

        // false lets a cached token be used, so the common path avoids a forced refresh.
        val firstToken = AllaAuthManager.getFreshIdToken(false)
            ?: return CommentsApiResponse(
                success = false,
                error = "token_unavailable",
                message = "Не удалось получить токен авторизации"
            )

        val firstResponse = executeRequest(
            url = url,
            idToken = firstToken,
            profilePublicId = profilePublicId,
            movieToken = movieToken,
            text = text,
            parentId = parentId,
            page = page
        )

        // Only these two error codes trigger a retry. A null firstResponse gives a null error,
        // which differs from both codes, so null is returned unchanged.
        if (
            firstResponse?.error != "invalid_firebase_token" &&
            firstResponse?.error != "firebase_user_not_found"
        ) {
            return firstResponse
        }

        // The refresh is forced once; if no token comes back, the caller sees the original
        // rejection instead of a token_unavailable error.
        val refreshedToken = AllaAuthManager.getFreshIdToken(true)
        if (refreshedToken == null) {
            return firstResponse
        }

        // The second result is returned as it is, so token errors are retried at most once.
        return executeRequest(
            url = url,
            idToken = refreshedToken,
            profilePublicId = profilePublicId,
            movieToken = movieToken,
            text = text,
            parentId = parentId,
            page = page
        )
    }

    /**
     * OkHttp's blocking execute runs on Dispatchers.IO so callers on the main dispatcher are not
     * blocked.
     */
    private suspend fun executeRequest(
        url: String,
        idToken: String,
        profilePublicId: String,
        movieToken: String,
        text: String?,
        parentId: Long?,
        page: Int?
    ): CommentsApiResponse? = withContext(Dispatchers.IO) {
        // linkedMapOf keeps key order in the JSON: the three required keys first, then any
        // optional ones.
        val body = linkedMapOf<String, Any?>(
            "id_token" to idToken,
            "profile_public_id" to profilePublicId,
            "movie_token" to movieToken
        )

        // Optional values are left out of the map when null, so each endpoint gets only its own
        // keys.
        text?.let { body["text"] = it }
        parentId?.let { body["parent_id"] = it }
        page?.let { body["page"] = it }

        val jsonBody = gson.toJson(body)
        val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

        try {
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Accept", "application/json")
                .build()
            // use closes the response after the body string is read once.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()

                // A blank body returns null whatever the HTTP status was, and the callers then
                // report network_error.
                if (responseBody.isBlank()) {
                    Log.e(TAG, "Пустой ответ API: HTTP ${response.code}")
                    return@withContext null
                }

                // Malformed JSON throws here and ends in the catch below, which returns null.
                val parsed = gson.fromJson(responseBody, CommentsApiResponse::class.java)

                // A non-2xx reply that carries its own error code is returned as parsed, keeping
                // the server's code and message.
                if (!response.isSuccessful) {
                    // Server error without its own error code: build one from the HTTP status
                    if (parsed.error.isNullOrBlank()) {
                        // For example, HTTP 502 with body {} gives error http_502 and the default
                        // message that includes 502.
                        return@withContext parsed.copy(
                            success = false,
                            error = "http_${response.code}",
                            message = parsed.message ?: "Ошибка сервера HTTP ${response.code}"
                        )
                    }
                }

                // For 2xx replies the parsed object is returned as is, including a success=false
                // body.
                parsed
            }
        } catch (e: Exception) {
            // Any exception, including timeouts after 15 s connect or 25 s read or write, is
            // logged with the URL and becomes null.
            Log.e(TAG, "Ошибка запроса API: $url", e)
            null
        }
    }
}
