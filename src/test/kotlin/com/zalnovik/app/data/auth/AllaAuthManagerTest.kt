/*
 * Exercises AllaAuthManager's account flows end to end. In setUp each test starts Firebase Auth
 * with startStandInFirebase and connects the app to a local CatalogServer, and stopServer stops
 * that server afterwards. Every suspend call goes through runWithMainLooper, so the paused
 * Robolectric main looper delivers the Firebase Task callbacks while the call waits. Verification
 * codes are read back from FirebaseAuth.mailbox by the test's own address. The device test uses
 * postAsOtherDevice to act as a second device of the same account.
 */
package com.zalnovik.app.data.auth

import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.postAsOtherDevice
import com.zalnovik.app.standin.runWithMainLooper
import com.zalnovik.app.standin.signInWithVerifiedEmail
import com.zalnovik.app.standin.startStandInFirebase
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account flows through AllaAuthManager against the stand-in Firebase Auth and the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AllaAuthManagerTest {
    private lateinit var server: CatalogServer

    @Before
    fun setUp() {
        // This also signs out, so no user from an earlier test is current when a flow begins.
        startStandInFirebase()
        server = connectToStandInBackend()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun registrationNeedsTheVerifiedEmailBeforeSignIn() {
        // A random address means mailbox lookups by recipient find only this test's mails.
        val email = "user-${UUID.randomUUID()}@mail.example"

        val registered = runWithMainLooper { AllaAuthManager.register(email, "secret12") }
        // Registration does not open a session: it returns an Error that asks for the e-mail to be
        // confirmed, and a login before that is refused too.
        assertTrue((registered as AuthResult.Error).message.contains("Подтвердите почту"))
        val mail = FirebaseAuth.mailbox.last { it.to == email }
        assertEquals("ru", mail.languageCode)
        assertTrue(runWithMainLooper { AllaAuthManager.login(email, "secret12") } is AuthResult.Error)
        assertTrue(AllaAuthManager.getProfiles().isEmpty())

        runWithMainLooper { AllaAuthManager.sendEmailVerificationAgain() }.getOrThrow()
        // refreshCurrentUser reports the verified flag. It stays false after the resend alone and
        // turns true only once a mailed code is applied.
        assertFalse(runWithMainLooper { AllaAuthManager.refreshCurrentUser() }.getOrThrow())
        // The newest mail for this address is the resent one, and applying its code marks the
        // address verified.
        runWithMainLooper { AllaAuthManager.awaitTask(FirebaseAuth.getInstance().applyActionCode(FirebaseAuth.mailbox.last { it.to == email }.code)) }
        assertTrue(runWithMainLooper { AllaAuthManager.refreshCurrentUser() }.getOrThrow())

        // The server reads the user from the ID token and answers with the user and the default profile.
        val session = (runWithMainLooper { AllaAuthManager.login(email, "secret12") } as AuthResult.Success).session
        assertEquals(email, session.user.email)
        assertTrue(session.user.emailVerified)
        val profile = session.profiles.single()
        assertEquals(profile.publicId, AllaAuthManager.currentProfilePublicId)
        assertEquals(listOf(profile.publicId), AllaAuthManager.getProfiles().map { it.publicId })
    }

    @Test
    fun wrongPasswordIsRefused() {
        val email = "user-${UUID.randomUUID()}@mail.example"
        runWithMainLooper { AllaAuthManager.register(email, "secret12") }
        FirebaseAuth.getInstance().signOut()

        assertTrue(runWithMainLooper { AllaAuthManager.login(email, "wrong-password") } is AuthResult.Error)
        assertFalse(AllaAuthManager.isSignedIn())
    }

    @Test
    fun devicesListMarksThisDeviceAndLogoutAllSignsOut() {
        val email = signInWithVerifiedEmail()
        postAsOtherDevice("login.php")

        val devices = runWithMainLooper { AllaAuthManager.getDevices() }.getOrThrow()
        // The current device comes first, followed by the one that postAsOtherDevice registered
        // with the name Другой.
        assertEquals(listOf(true, false), devices.map { it.isCurrentDevice })
        assertEquals(AllaAuthManager.currentDeviceUid(), devices.first().deviceUid)
        assertEquals("Другой", devices.last().deviceName)

        runWithMainLooper { AllaAuthManager.logoutAllDevices() }.getOrThrow()
        assertFalse(AllaAuthManager.isSignedIn())
        // Signed in to Firebase again, neither this device nor the other one is allowed by the server any more.
        runWithMainLooper { AllaAuthManager.awaitTask(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret12")) }
        assertFalse(runWithMainLooper { AllaAuthManager.checkCurrentDeviceStatus() })
        // The other device, asking with its own device_id, is refused as well, so logoutAllDevices
        // revoked every device of the account and not only this one.
        assertFalse(postAsOtherDevice("device_status.php").getBoolean("allowed"))
    }
}
