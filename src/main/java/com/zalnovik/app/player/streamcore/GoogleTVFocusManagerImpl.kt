/*
 * Keeps focus bookkeeping in memory. The current focus id lives in a MutableStateFlow that is
 * exposed read-only for collectors, while maps hold registered groups and per-group focus
 * snapshots. saveFocusState must run before restoreFocusState for a group, or restore finds
 * nothing and returns false.
 */
package com.zalnovik.app.player.streamcore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GoogleTVFocusManagerImpl : GoogleTVFocusManager {
    private val _currentFocus = MutableStateFlow<String?>(null)
    private val _focusGroups = mutableMapOf<String, FocusGroup>()
    /**
     * Values may be null: saving while nothing is focused stores null, which restore treats like a
     * missing entry.
     */
    private val _focusStates = mutableMapOf<String, String?>()
    private var _focusTrap: String? = null
    
    /**
     * Any id is accepted without checking registered groups.
     */
    override fun requestFocus(componentId: String): Boolean {
        _currentFocus.value = componentId
        return true
    }
    
    override fun moveFocus(direction: FocusDirection): Boolean {
        // Directional movement is not tracked; always reports success
        return true
    }
    
    val currentFocusFlow: StateFlow<String?>
        get() = _currentFocus.asStateFlow()
    override fun getCurrentFocus(): String? = _currentFocus.value
    
    override fun saveFocusState(groupId: String) {
        _focusStates[groupId] = _currentFocus.value
    }
    
    override fun restoreFocusState(groupId: String): Boolean {
        val savedFocus = _focusStates[groupId]
        return savedFocus?.let { requestFocus(it) } ?: false
    }
    
    override fun setFocusGroup(group: FocusGroup) {
        _focusGroups[group.id] = group
    }
    
    override fun trapFocus(groupId: String) {
        _focusTrap = groupId
    }
    
    override fun releaseFocusTrap() {
        _focusTrap = null
    }
}
