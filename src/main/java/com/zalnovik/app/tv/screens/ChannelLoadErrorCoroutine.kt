/*
 * Finishes a failed channel load: logs the exception, waits 1.5 s, then shows the error text only
 * when no channels are held, and always ends loading.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.MutableState

import com.zalnovik.app.tv.model.TvChannel

import kotlinx.coroutines.delay

internal class ChannelLoadErrorCoroutine(
 private val exception: Exception,
 private var allChannels: MutableState<List<TvChannel>>,
 private var errorMessage: MutableState<String>,
 private var isDataLoading: MutableState<Boolean>
) {
 suspend fun execute() {
  exception.printStackTrace()
  delay(1500)
  if (allChannels.value.isEmpty()) {
   errorMessage.value = "Ошибка загрузки ТВ"
  }
  isDataLoading.value = false
 }
}
