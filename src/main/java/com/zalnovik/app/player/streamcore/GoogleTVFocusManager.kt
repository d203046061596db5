package com.zalnovik.app.player.streamcore

/**
 * Google TV focus management system
 */
interface GoogleTVFocusManager {
    
    // Focus request and navigation
    fun requestFocus(componentId: String): Boolean
    fun moveFocus(direction: FocusDirection): Boolean
    fun getCurrentFocus(): String?
    
    // State persistence
    fun saveFocusState(groupId: String)
    /**
     * Returns whether a saved focus was reapplied.
     */
    fun restoreFocusState(groupId: String): Boolean
    
    // Focus group management
    fun setFocusGroup(group: FocusGroup)
    /**
     * Takes a group id.
     */
    fun trapFocus(groupId: String)
    fun releaseFocusTrap()
}
