package com.zalnovik.app.ui.screens

import kotlin.text.Regex

// Only short values made of plain safe characters are passed through; anything else is redacted.
fun mobileDiagnosticAtom(value: String?): String {
    val value = value.orEmpty()
    // Empty or null input passes as an empty string; 121 characters or more are redacted.
    return if (value.length <= 120 && value.matches(Regex("[A-Za-z0-9_., /-]*"))) value else "redacted"
}
