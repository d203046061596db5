/*
 * Names how a program is to be handled: live, archive, or no action.
 */
package com.zalnovik.app.ui.screens

enum class MobileProgramAction {
    LIVE,
    ARCHIVE,
    NONE,
}
