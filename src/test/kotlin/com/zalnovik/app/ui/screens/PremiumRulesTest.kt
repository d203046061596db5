/*
 * Exercises the plain functions behind the premium screens without any UI. checkPremiumAccess gets
 * a stubbed account lookup, and the profile status, text and action are worked out from a
 * PremiumAccount against one fixed clock.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumAccount
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The access and subscription rules that the premium screens rest on. */
class PremiumRulesTest {
    /**
     * A fixed instant keeps the expiry arithmetic independent of the real clock.
     */
    private val now = Instant.parse("2026-12-18T12:00:00Z")

    private fun status(account: PremiumAccount) = profilePremiumSubscription(account, now.toEpochMilli()).status
    /**
     * Gives an ISO-8601 instant the given number of days after now; a negative count lies in the
     * past, so iso(-1) is one day before now.
     */
    private fun iso(days: Long) = now.plus(days, ChronoUnit.DAYS).toString()

    @Test
    fun signInComesFirstAndOnlyAConfirmedConnectionOpensPremium() {
        // Counts how often the lookup lambda runs, to prove whether it was called at all.
        var checks = 0
        val signedOut = runBlocking { checkPremiumAccess(signedIn = false) { checks++; true } }
        // Signed out yields AUTH_REQUIRED with checks still 0, so the sign-in test comes before
        // any lookup.
        assertEquals(PremiumAccessState.AUTH_REQUIRED to 0, signedOut to checks)
        // A lookup that throws is reported as ERROR, not as NOT_CONNECTED.
        assertEquals(PremiumAccessState.ERROR, runBlocking { checkPremiumAccess(signedIn = true) { error("account.php") } })
        assertEquals(PremiumAccessState.NOT_CONNECTED, runBlocking { checkPremiumAccess(signedIn = true) { false } })
    }

    @Test
    fun subscriptionExpiryStates() {
        // connected = false decides the status even when the expiry date is still 30 days ahead.
        assertEquals(ProfilePremiumStatus.NOT_CONNECTED, status(PremiumAccount(connected = false, expiresAt = iso(30))))
        // The server's status string marks the key expired even though its date lies in the
        // future.
        assertEquals(ProfilePremiumStatus.EXPIRED, status(PremiumAccount(true, status = "subscription_expired", expiresAt = iso(30))))
        assertEquals(ProfilePremiumStatus.EXPIRED, status(PremiumAccount(true, expiresAt = iso(-1))))
        // Two days left counts as EXPIRING and ten days as ACTIVE; the threshold lies between them
        // and is not pinned down here.
        assertEquals(ProfilePremiumStatus.EXPIRING, status(PremiumAccount(true, expiresAt = iso(2))))
        assertEquals(ProfilePremiumStatus.ACTIVE, status(PremiumAccount(true, expiresAt = iso(10))))
        // A connected key without a date stays active, "срок уточняется".
        val undated = profilePremiumSubscription(PremiumAccount(true), now.toEpochMilli())
        assertEquals("Ключ привязан · срок уточняется", profilePremiumStatusText(undated))
        assertEquals(ProfilePremiumAction.CONNECT, profilePremiumAction(ProfilePremiumState(ProfilePremiumStatus.NOT_CONNECTED), isTv = true))
        assertEquals(ProfilePremiumAction.NONE, profilePremiumAction(ProfilePremiumState(ProfilePremiumStatus.ERROR), isTv = false))
    }
}
