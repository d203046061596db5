/*
 * Five named back-press outcomes, declared as an enum.
 */
package com.zalnovik.app.player

enum class PremiumBackAction { CLOSE_SELECTOR, RETURN_TO_MENU, EXIT, HIDE_CONTROLS, SHOW_SELECTOR }
