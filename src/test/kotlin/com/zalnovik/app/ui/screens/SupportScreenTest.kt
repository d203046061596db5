/*
 * Renders SupportScreen with Firebase started but no one signed in, then checks that the sign-in
 * prompt and its button are present. The missing new-ticket heading and retry text show that
 * neither the ticket form nor a failed ticket request reached the screen.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.standin.startStandInFirebase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun signedOutAsksForSignInWithoutLoadingTickets() {
        startStandInFirebase()
        compose.setContent { SupportScreen(rememberNavController()) }

        compose.onNodeWithText("Войдите в аккаунт ZalnoVik, чтобы написать в поддержку.").assertExists()
        compose.onNodeWithText("Войти").assertExists()
        // No ticket list, no new-ticket form and no error from a request.
        compose.onNodeWithText("Новое обращение").assertDoesNotExist()
        compose.onNodeWithText("Повторить проверку").assertDoesNotExist()
    }
}
