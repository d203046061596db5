package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bit di "changed" per scope e indice, usati per saltare la ricomposizione
        var dirty = changed
        // Bits 1-3 (mask 6) describe scope; when the caller sets none, compare here: 4 means
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index in bits 4-6 (mask 0x30): 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only if the masked bits equal 146 (128+16+2), with scope and index both unchanged,
        // and the composer allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws ClassCastException unless the entry is a TvMovieDetailSection; an out-of-range
        // index throws too.
        val section = items[index] as TvMovieDetailSection
        composer.startReplaceGroup(-333338266)
        sourceInformation(composer, "C*1885@69328L1425:MovieDetailScreen.kt#d7lny1")
        // Arguments are positional: keep PremiumBottomContentBody's parameter order, which has
        // many same-typed neighbours such as the Boolean flags.
        PremiumBottomContentBody(section,tvTeam,movie,isTv,isSerial,selectedSeason,onSeasonSelected,similarMovies,navController,firstContentFocusRequester,onUpFromFirstContent,showComments,commentsSignedIn,comments,commentsLoading,commentsError,commentsPage,commentsTotalPages,commentsTotalCount,commentText,commentSending,replyToComment,commentStatusMessage,onCommentStatusDismiss,onCommentTextChange,onReply,onCancelReply,onPageChange,onSendComment,composer,0,0,0,0)
        // Must pair with the startReplaceGroup above.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
