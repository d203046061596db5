/*
 * States a premium subscription profile can show, including loading and error.
 */
package com.zalnovik.app.ui.screens

enum class ProfilePremiumStatus { LOADING, ACTIVE, EXPIRING, EXPIRED, NOT_CONNECTED, ERROR }
