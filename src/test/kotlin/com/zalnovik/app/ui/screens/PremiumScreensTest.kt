/*
 * Renders the app's premium routes in a NavHost on a fixed phone-sized configuration, with
 * startStandInFirebase run before each test. Tests that need an account call signIn before
 * showRoutes, so the account exists when the screens first compose. Each test then polls for
 * visible text with the 10-second waitForText and asserts which card or route the screen ends on.
 * The activation test also calls PremiumActivationRepository directly with a backend that counts
 * its calls.
 */
package com.zalnovik.app.ui.screens

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.data.premium.PremiumAccessException
import com.zalnovik.app.data.premium.PremiumAccountBackend
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.zalnovik.app.standin.startStandInFirebase
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The premium screens through the app's routes. The premium backend's addresses are hidden, so
 * every premium request ends on its error path; the checks before it run for real.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PremiumScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Runs before every test, so each one starts from its own Firebase setup.
        startStandInFirebase()
    }

    private fun signIn() {
        // A random UUID gives every call a fresh address, so creating the user never meets an
        // existing account; the task's result is read straight away.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user-${UUID.randomUUID()}@mail.example", "secret-1").result
    }

    /**
     * Passes once any node shows exactly this text and fails the test after 10 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The app's premium routes (as AppNavigation registers them) with a marker for sign-in. */
    private fun showRoutes(start: String) = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = start) {
            composable("tv") { PremiumTvStartScreen(nav) }
            composable("tv_premium") { TvPremiumScreen(nav) }
            composable("profile_iptv_premium") { ProfilePremiumDetailsScreen(nav) }
            // Adds the remaining premium routes, among them "mobile_premium_activation" and
            // "premium_tv", which later tests start from.
            premiumTvNavigation(nav)
            // The sign-in route is only a marker text, so reaching it shows that a screen sent the
            // user to sign in.
            composable("auth") { Text("экран входа") }
        }
    }

    @Test
    fun tvSignedOutShowsTheAccessCardThatLeadsToSignIn() {
        showRoutes("tv")

        waitForText("Войдите в ZalnoVik")
        // The button text "Войти в ZalnoVik" differs from the card's heading "Войдите в ZalnoVik"
        // waited for above.
        compose.onNodeWithText("Войти в ZalnoVik").performClick()
        waitForText("экран входа")
    }

    @Test
    fun tvSignedInEndsOnTheAccessCheckErrorCard() {
        signIn()
        showRoutes("tv")

        // account.php cannot be reached, so the strict connected flag is never read: no route opens.
        waitForText("Не удалось проверить IPTV Premium")
        // The error card offers a retry instead of opening any route.
        compose.onNodeWithText("Повторить").assertExists()
    }

    @Test
    fun activationRefusesABlankKeyAndKeepsConnectOffUntilConsent() {
        signIn()
        showRoutes("mobile_premium_activation")
        waitForText("Подключить IPTV Premium")
        val connect = compose.onNodeWithText("Подключить")

        // With neither consent nor a key entered, Connect starts disabled.
        connect.assertIsNotEnabled()
        // The screen's single toggleable node is the consent switch; each click flips it.
        compose.onNode(isToggleable()).performClick()
        // A key of only spaces leaves Connect disabled even with consent given.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        connect.assertIsNotEnabled()
        // Replacing the text rather than adding to it drops the spaces, so the key is exactly
        // "public-key-1".
        compose.onNode(hasSetTextAction()).performTextReplacement("public-key-1")
        connect.assertIsEnabled()
        // Withdrawing consent disables Connect again, although the key is valid.
        compose.onNode(isToggleable()).performClick()
        connect.assertIsNotEnabled()

        // The repository refuses a blank key before any backend call.
        var calls = 0
        // Every member bumps calls, so a count of 0 proves that activate reached none of them.
        val backend = object : PremiumAccountBackend {
            override suspend fun create(): String { calls++; return "code" }
            override suspend fun connect(code: String, publicKey: String) { calls++ }
            override suspend fun account(): Boolean { calls++; return true }
        }
        // The key is a space and a tab. runCatching keeps the exception, and the cast below fails
        // the test if any other type was thrown.
        val refused = runCatching { runBlocking { PremiumActivationRepository(backend) {}.activate(" \t") } }
        assertEquals("INVALID_PUBLIC_KEY", (refused.exceptionOrNull() as PremiumAccessException).errorCode)
        assertEquals(0, calls)
    }

    @Test
    fun subscriptionDetailsShowTheNotConnectedStateAndLeadToActivation() {
        // No signIn here: the details screen shows its not-connected state to a signed-out user.
        showRoutes("profile_iptv_premium")

        waitForText("Не подключён")
        compose.onNodeWithText("Подключить IPTV Premium").performClick()
        // The activation screen keeps its own sign-in check.
        waitForText("Войдите в ZalnoVik")
    }

    @Test
    fun profileCardShowsTheSubscriptionStateAndOpensTheDetails() {
        var opened = 0
        // The card is composed on its own, and the callback counts how often it fires.
        compose.setContent { MyIptvPremiumCard(isTv = false, onOpenDetails = { opened++ }) }

        waitForText("Не подключён")
        compose.onNodeWithText("Мой IPTV Premium").performClick()
        assertEquals(1, opened)
    }

    @Test
    fun catalogueShowsItsErrorCardAndRetryLoadsAgain() {
        signIn()
        showRoutes("premium_tv")

        waitForText("Не удалось загрузить каналы. Попробуйте ещё раз.")
        // Counts the "PremiumCatalog" log lines before the retry, so the wait below can notice the
        // load that Повторить starts.
        val loads = ShadowLog.getLogsForTag("PremiumCatalog").size
        compose.onNodeWithText("Повторить").performClick()
        // The ID token's Task answers on the main looper, which runs here while the spinner animates.
        compose.waitUntil(10_000) {
            // Drains the main looper on every poll, so the posted ID-token answer runs between
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("PremiumCatalog").size > loads
        }
        // The repeated load fails as well and lands on the same error card.
        waitForText("Не удалось загрузить каналы. Попробуйте ещё раз.")
    }
}
