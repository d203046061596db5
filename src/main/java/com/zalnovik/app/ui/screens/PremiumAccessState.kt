/*
 * Enumerates five premium access states, including loading, auth-required, connected and error.
 */
package com.zalnovik.app.ui.screens

enum class PremiumAccessState {
    LOADING,
    AUTH_REQUIRED,
    NOT_CONNECTED,
    CONNECTED,
    ERROR
}
