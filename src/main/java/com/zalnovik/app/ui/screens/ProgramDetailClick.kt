/*
 * Click handler that stores its program in the shared detail state, replacing any program stored
 * before.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalnovik.app.data.premium.PremiumProgram

internal class ProgramDetailClick(
    private val program: PremiumProgram,
    private val detailDelegate: MutableState<PremiumProgram?>
) : Function0<Unit> {
override fun invoke()  {
detailDelegate.value = program 
    }
}
