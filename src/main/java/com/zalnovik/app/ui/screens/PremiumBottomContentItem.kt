/*
 * Renders one entry of a lazy list of detail sections. The index picks a TvMovieDetailSection from
 * items. That section and all the movie, season, similar-title, focus, navigation and comment
 * state captured at construction are passed unchanged to PremiumBottomContentBody. The instance
 * holds no mutable state, so changed values reach the body only through a new instance.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.zalnovik.app.data.model.MovieCast
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.utils.CommentsManager

class PremiumBottomContentItem(
    private val items: List<Any?>,
    private val tvTeam: MovieCast,
    private val movie: MovieDetail,
    private val isTv: Boolean,
    private val isSerial: Boolean,
    private val selectedSeason: Int,
    private val onSeasonSelected: Function1<Int, Unit>,
    private val similarMovies: List<Any?>,
    private val navController: NavController,
    private val firstContentFocusRequester: FocusRequester,
    private val onUpFromFirstContent: () -> Unit,
    private val showComments: Boolean,
    private val commentsSignedIn: Boolean,
    private val comments: List<Any?>,
    private val commentsLoading: Boolean,
    private val commentsError: String,
    private val commentsPage: Int,
    private val commentsTotalPages: Int,
    private val commentsTotalCount: Int,
    private val commentText: String,
    private val commentSending: Boolean,
    private val replyToComment: CommentsManager.Comment?,
    private val commentStatusMessage: String,
    private val onCommentStatusDismiss: () -> Unit,
    private val onCommentTextChange: Function1<String, Unit>,
    private val onReply: Function1<CommentsManager.Comment, Unit>,
    private val onCancelReply: () -> Unit,
    private val onPageChange: Function1<Int, Unit>,
    private val onSendComment: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws ClassCastException if the entry is not a TvMovieDetailSection, and an
        // out-of-range index throws IndexOutOfBoundsException.
        val section = items[index] as TvMovieDetailSection
        // Arguments are positional and several share types (Booleans, Ints, Strings), so a
        // reordering can still compile while passing wrong values; the LazyItemScope receiver is
        // unused.
        PremiumBottomContentBody(section,tvTeam,movie,isTv,isSerial,selectedSeason,onSeasonSelected,similarMovies,navController,firstContentFocusRequester,onUpFromFirstContent,showComments,commentsSignedIn,comments,commentsLoading,commentsError,commentsPage,commentsTotalPages,commentsTotalCount,commentText,commentSending,replyToComment,commentStatusMessage,onCommentStatusDismiss,onCommentTextChange,onReply,onCancelReply,onPageChange,onSendComment)
    }
}
