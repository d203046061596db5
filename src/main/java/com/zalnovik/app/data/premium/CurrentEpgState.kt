/*
 * Load states a CurrentEpgSnapshot carries: loading, ready, empty or error.
 */
package com.zalnovik.app.data.premium

enum class CurrentEpgState {
    LOADING,
    READY,
    EMPTY,
    ERROR
}
