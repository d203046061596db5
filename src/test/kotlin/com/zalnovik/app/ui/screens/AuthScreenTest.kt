/*
 * Renders AuthScreen with counters in place of its success and back callbacks, after
 * startStandInFirebase has prepared Firebase before each test. The phone tests type into the email
 * and password fields and check the resulting error or the verify-email state. They also read the
 * account and outgoing mail through FirebaseAuth. The television test checks that the QR flow is
 * shown in place of the form.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.standin.startStandInFirebase
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Incremented by onAuthSuccess; the tests assert it stays 0.
     */
    private var authorized = 0
    /**
     * Incremented by onBack, which only the television test triggers.
     */
    private var backs = 0

    @Before
    fun setUp() {
        startStandInFirebase()
    }

    /**
     * Polls for up to 10 s and can match exact or substring text; it throws when the time runs
     * out.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showScreen() = compose.setContent {
        AuthScreen(false, onAuthSuccess = { authorized++ }, onBack = { backs++ })
    }

    @Test
    fun wrongPasswordShowsTheErrorAndDoesNotAuthorize() {
        // A random address per run keeps this account distinct from any other account made in the
        // same Firebase instance.
        val email = "user-${UUID.randomUUID()}@mail.example"
        val auth = FirebaseAuth.getInstance()
        // Reading .result relies on the task having already finished, so the account exists before
        // sign-out leaves the screen signed out.
        auth.createUserWithEmailAndPassword(email, "secret-1").result
        auth.signOut()
        showScreen()

        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput("wrong-1")
        compose.onNodeWithText("Войти").performClick()

        // Firebase's error message is shown as it is, so only a fragment of it is matched.
        waitForText("credential is incorrect", substring = true)
        assertEquals(0, authorized)
    }

    @Test
    fun registeringShowsTheVerifyYourEmailState() {
        val email = "new-${UUID.randomUUID()}@mail.example"
        showScreen()

        // Switches the form to registration first; the fields keep the same labels in both modes.
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput("secret-1")
        compose.onNodeWithText("Зарегистрироваться").performClick()

        waitForText("Подтвердите почту")
        compose.onNodeWithText(email, substring = true).assertExists()
        assertEquals(0, authorized)
        // The mail went out in Russian to the new address; the account is not verified yet.
        assertEquals(email to "ru", FirebaseAuth.mailbox.last().let { it.to to it.languageCode })
        // currentUser is non-null because registering signed the new account in.
        assertFalse(FirebaseAuth.getInstance().currentUser!!.isEmailVerified)
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvTheSignInScreenShowsTheQrScreenWithItsErrorAndBack() {
        showScreen()

        // The QR screen runs to its create request; the hidden endpoint fails, so it offers retry and back.
        waitForText("Не удалось выполнить вход")
        compose.onNodeWithText("Повторить").assertExists()
        compose.onNodeWithText("Назад").performClick()
        // runOnIdle lets the click's callback finish before the counter is read.
        compose.runOnIdle { assertEquals(1, backs) }
        // No email field is composed: the TV sign-in offers only the QR flow.
        compose.onAllNodesWithText("Почта").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }
}
