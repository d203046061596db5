package com.zalnovik.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.standin.AppDriver
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.GoogleCredentialProvider
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.utils.FavoritesManager
import com.zalnovik.app.utils.HistoryManager
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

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

    // The first refresh's load starts (one main-looper task) and waits for its ID token; a second refresh
    // cancels it there. The cancelled load shows no error and leaves the list to the second one.
    @Test fun ratedFilmsRefreshedTwiceEndOnTheirEmptyState() {
        signInThroughTheApp()
        context.getSharedPreferences("zalnovik_auth_profiles", Context.MODE_PRIVATE).edit()
            .putString("current_profile_public_id", "main").commit()
        app.click("Оценённые фильмы")
        app.waitFor("Оценок пока нет")
        val refresh = app.waitFor("Обновить").config[SemanticsActions.OnClick].action!!
        refresh()
        shadowOf(Looper.getMainLooper()).runOneTask()
        refresh()
        app.idle()
        app.waitFor("Оценок пока нет")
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

    // The Google button asks the device's credential provider (the stand-in's one account), signs in to
    // Firebase with its ID token and registers on the server; the profile then shows that account.
    @Test fun googleButtonSignsInAndTheProfileShowsTheAccount() {
        app.click("Профиль")
        app.click("Войти в аккаунт")
        app.click("Войти через Google")
        app.waitFor(GoogleCredentialProvider.EMAIL)
        assertEquals(GoogleCredentialProvider.EMAIL, FirebaseAuth.getInstance().currentUser?.email)
        app.waitFor("Мои устройства")
    }

    // Profile -> the avatar -> "Выбрать фото"; the picker (the host's part) hands back a photo, which is saved.
    // ImageDecoder needs the native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pickedPhotoBecomesTheAvatar() {
        signInThroughTheApp()
        app.click("U")
        app.click("Выбрать фото")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val photo = File(context.cacheDir, "photo.png")
        val image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        photo.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        app.waitFor("Настройка аватара")
        app.click("Сохранить")
        app.waitFor("Аватар")
        assertEquals("Аватар профиля обновлён", ShadowToast.getTextOfLatestToast())
    }
}
