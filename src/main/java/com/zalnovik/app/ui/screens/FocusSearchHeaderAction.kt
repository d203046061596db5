/*
 * Packs the eight values that focusSearchHeaderFromResults takes into a no-argument function
 * object, so it can be passed wherever a () -> Unit is expected. Each invoke forwards them
 * unchanged, in that function's parameter order.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.view.View

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

private class FocusSearchHeaderAction(
    private val isTv: Boolean,
    private val scope: CoroutineScope,
    private val isLeavingScreen: MutableState<Boolean>,
    private val context: Context,
    private val view: View,
    private val tvKeyboardEnabled: MutableState<Boolean>,
    private val searchFieldFocusRequester: FocusRequester,
    private val gridState: LazyGridState,
) : () -> Unit {
    /**
     * The MutableState holders are passed as references, so the callee sees their values as of
     * this call.
     */
    override fun invoke() {
        focusSearchHeaderFromResults(
            isTv, scope, isLeavingScreen, context, view,
            tvKeyboardEnabled, searchFieldFocusRequester, gridState
        )
    }
}
