package com.zalnovik.app.ui.screens

/**
 * In-memory holder of the Profile premium state for the current uid.
 */
class ProfilePremiumSession {
    var uid: String? = null
        private set
    var state: ProfilePremiumState = ProfilePremiumState(ProfilePremiumStatus.NOT_CONNECTED)
        private set
    private var generation: Long = 0L

    /**
     * Starts a fresh read. On the SAME uid with already-resolved data the state is kept and
     * only [ProfilePremiumState.refreshing] is raised, so the previous value stays up if the
     * refresh then fails. A new uid, or one whose last read is still loading or failed, starts
     * at [ProfilePremiumStatus.LOADING]; a null uid resets to [ProfilePremiumStatus.NOT_CONNECTED].
     * Returns the token used to discard stale completions.
     */
    fun begin(uid: String?): Long {
        // Keeping rows only after a resolved read avoids showing a stale LOADING or ERROR as data.
        val preserve = uid != null && uid == this.uid &&
            state.status !in setOf(ProfilePremiumStatus.LOADING, ProfilePremiumStatus.ERROR)
        this.uid = uid
        // Every call bumps the token, so even a same-uid restart discards earlier completions.
        generation += 1L
        state = if (preserve) {
            state.copy(refreshing = true, warning = null)
        } else {
            ProfilePremiumState(
                status = if (uid == null) ProfilePremiumStatus.NOT_CONNECTED else ProfilePremiumStatus.LOADING,
                refreshing = uid != null,
            )
        }
        return generation
    }

    /**
     * Applies a finished read only when BOTH the token and the uid still match, so a stale
     * read cannot overwrite the current row.
     */
    fun complete(request: Long, uid: String, state: ProfilePremiumState) {
        // Both checks are needed: the token drops older reads, the uid guards a completion for a
        // signed-out user.
        if (request == generation && uid == this.uid) {
            // On a refresh failure KEEP the last subscription rows visible and surface a
            // non-blocking warning; a read that fails while still loading shows the error.
            this.state = if (state.status == ProfilePremiumStatus.ERROR &&
                this.state.status != ProfilePremiumStatus.LOADING
            ) {
                // A failed refresh over resolved rows keeps them and only adds the warning.
                this.state.copy(
                    refreshing = false,
                    warning = "Не удалось обновить данные. Данные могут быть устаревшими.",
                )
            } else {
                // Success or a first-load failure replaces the state; refreshing always ends here.
                state.copy(
                    refreshing = false,
                    warning = if (state.status == ProfilePremiumStatus.ERROR) {
                        "Не удалось получить данные. Попробуйте обновить ещё раз."
                    } else {
                        null
                    },
                )
            }
        }
    }
}
