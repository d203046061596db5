package com.zalnovik.app.ui.screens

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.standin.AppDriver
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.utils.FavoritesManager
import com.zalnovik.app.utils.HistoryManager
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A user who signs in through the app (profile -> "Войти в аккаунт") and goes on from MainActivity.
// The account's sync and support addresses stay hidden, so those requests end on their error paths.
// The tall screen puts every part of a page on screen at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SignedInAppTest {
    private lateinit var server: CatalogServer
    private lateinit var app: AppDriver
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        startStandInFirebase()
        server = connectToStandInBackend()
        app = AppDriver()
        app.waitFor("Поиск")
    }
    @After fun stop() { app.close(); server.stop() }

    /** A verified e-mail account signed in on the auth screen opened from the profile; ends on the profile. */
    private fun signInThroughTheApp(): String {
        val email = "user-${UUID.randomUUID()}@mail.example"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret12")
        auth.currentUser!!.sendEmailVerification()
        auth.applyActionCode(FirebaseAuth.mailbox.last { it.to == email }.code)
        auth.signOut()
        app.click("Профиль")
        app.click("Войти в аккаунт")
        app.type("Почта", email)
        app.type("Пароль", "secret12")
        app.click("Войти")
        app.waitFor(email, substring = true)
        return email
    }

    @Test fun filmPageActionsEndOnTheirResults() {
        signInThroughTheApp()
        app.back()
        app.waitFor("Премьера недели: Звёздная пыль")
        app.click("Смотреть")
        app.click("В избранное")
        app.waitFor("В избранном")
        assertTrue(FavoritesManager.isFavorite(context, "zvezdnaya-pyl"))
        assertEquals("zvezdnaya-pyl", HistoryManager.getHistory(context).first().token)

        app.click("Оценить")
        app.click("7")
        app.waitFor("Не удалось сохранить оценку")
        app.click("Закрыть")
        app.type("Ваш комментарий", "Хороший фильм")
        app.click("Отправить")
        app.waitFor("Не удалось отправить комментарий")
    }

    @Test fun supportOpensFromTheProfileAndEndsOnItsErrors() {
        signInThroughTheApp()
        app.click("Поддержка")
        app.waitFor("Повторить проверку")
        app.waitFor("Обновить")
        app.type("Опишите вопрос", "Не работает плеер")
        app.click("Новое обращение")
        app.waitFor("Повторить проверку")
        app.click("Назад")
        app.waitFor("Мои устройства")
    }
}
