/*
 * Three movie row kinds, CONTINUE, NEW and STANDARD, visible only inside this module.
 */
package com.zalnovik.app.ui.screens

internal enum class MovieRowType {
    CONTINUE,
    NEW,
    STANDARD,
}
