/*
 * Releases two registrations when the Compose DisposableEffect that returned it is disposed: the
 * SharedPreferences change listener is unregistered and the observer is removed from the hero
 * owner's lifecycle.
 */
package com.zalnovik.app.ui.screens

class CarouselPrefsDisposable(
    val prefs: android.content.SharedPreferences,
    val listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener,
    val heroLifecycleOwner: androidx.lifecycle.LifecycleOwner,
    val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        heroLifecycleOwner.lifecycle.removeObserver(observer)
    }

}
