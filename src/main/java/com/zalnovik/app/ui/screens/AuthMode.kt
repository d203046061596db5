/*
 * Enumerates exactly two modes, LOGIN and REGISTER, with no other data.
 */
package com.zalnovik.app.ui.screens

enum class AuthMode { LOGIN, REGISTER }
