/*
 * Checks three rules of the support feature with raw strings and no server or UI.
 * SupportEndpointPolicy decides which endpoint URLs are accepted. SupportProtocol.decode turns an
 * HTTP status and body into data or a SupportFailure. supportDateLabel renders UTC server
 * timestamps in a given zone.
 */
package com.zalnovik.app.data.support

import com.zalnovik.app.ui.screens.supportDateLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SupportRulesTest {
    @Test
    fun endpointPolicyAcceptsOnlyBareHttpsOriginsOfKnownHosts() {
        val hosts = setOf("support.example")
        assertNotNull(SupportEndpointPolicy.validate("https://support.example/", hosts))
        assertNotNull(SupportEndpointPolicy.validate("https://support.example", hosts))
        // Each rejected URL differs from the accepted origin in one part: scheme, port, host, user
        // info, path, query, fragment or a missing scheme. The URL doubles as the assertion
        // message.
        listOf(
            "http://support.example/",
            "https://support.example:8443/",
            "https://other.example/",
            "https://user:pw@support.example/",
            "https://support.example/api/",
            "https://support.example/?a=1",
            "https://support.example/#top",
            "support.example",
        ).forEach { assertNull(it, SupportEndpointPolicy.validate(it, hosts)) }
    }

    @Test
    fun repliesBecomeFailuresWithTheirUserMessages() {
        assertEquals("ok", SupportProtocol.decode(200, """{"success":true,"data":{"v":"ok"}}""").getString("v"))
        assertEquals(503, runCatching { SupportProtocol.decode(503, "{}") }.exceptionOrNull().let { (it as SupportFailure).status })
        // A body that reports failure, is not JSON or lacks data becomes a SupportFailure even
        // under HTTP 200, and the failure keeps status 200.
        listOf("""{"success":false,"data":{}}""", "<html>", """{"success":true}""").forEach { raw ->
            assertEquals(raw, 200, (runCatching { SupportProtocol.decode(200, raw) }.exceptionOrNull() as SupportFailure).status)
        }
        assertEquals("Ошибка сети. Повторите загрузку.", SupportFailure(0).message)
        // The second argument marks the outcome as uncertain, which swaps the network message for
        // one asking to refresh the history before sending again.
        assertEquals("Результат отправки неизвестен. Обновите историю перед новой отправкой.", SupportFailure(0, true).message)
        assertTrue(SupportFailure(0, true).uncertain)
        assertFalse(SupportFailure(0).uncertain)
        assertEquals("Войдите в аккаунт ZalnoVik заново.", SupportFailure(401).message)
        assertEquals("Обращение закрыто.", SupportFailure(409).message)
        assertEquals("Лимит сообщений. Подождите не менее минуты.", SupportFailure(429).message)
        assertEquals("Поддержка временно недоступна.", SupportFailure(503).message)
        assertEquals("Некорректный ответ поддержки (HTTP 500).", SupportFailure(500).message)
    }

    @Test
    fun dateLabelsReadServerUtcAndShowLocalTime() {
        val moscow = TimeZone.getTimeZone("Europe/Moscow")
        // Server times are read as UTC. In the Moscow zone 10:05 becomes 13:05, and the short form
        // keeps only the time. A T separator with milliseconds and a Z, or surrounding spaces with
        // a UTC suffix, read the same.
        assertEquals("13:05", supportDateLabel("2026-12-18 10:05:00", true, moscow))
        assertEquals("13:05", supportDateLabel("2026-12-18T10:05:00.250Z", true, moscow))
        assertEquals("13:05", supportDateLabel(" 2026-12-18 10:05:00 UTC ", true, moscow))
        // Without the short flag the label also shows day, month and year. 21:30 UTC passes
        // midnight in Moscow, so the next day is shown at 00:30.
        assertEquals("3 янв. 2026 · 00:30", supportDateLabel("2026-01-02 21:30:00", zone = moscow))
        // An impossible day, another field order, missing seconds or an empty string each give an
        // empty label.
        listOf("2026-02-30 10:00:00", "18.12.2026 10:05", "2026-12-18 10:05", "").forEach {
            assertEquals(it, "", supportDateLabel(it, true, moscow))
        }
    }
}
