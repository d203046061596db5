/*
 * Click action that passes one fixed score to onRate each time it runs.
 */
package com.zalnovik.app.ui.screens

internal class RatingSubmitAction(private val onRate: (Int) -> Unit, private val value: Int) : () -> Unit {
    override fun invoke() { onRate(value) }
}
