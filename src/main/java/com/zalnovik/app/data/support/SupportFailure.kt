/*
 * An IOException that carries an HTTP status, with a user-facing Russian message chosen by that
 * status.
 */
package com.zalnovik.app.data.support

import java.io.IOException

class SupportFailure(val status: Int, val uncertain: Boolean = false) : IOException(
    when (status) {
        /**
         * Status 0 means a network error with no HTTP reply; uncertain marks a send whose outcome
         * is unknown, so the message asks for a history refresh first.
         */
        0 -> if (uncertain) {
            "Результат отправки неизвестен. Обновите историю перед новой отправкой."
        } else {
            "Ошибка сети. Повторите загрузку."
        }
        401 -> "Войдите в аккаунт ZalnoVik заново."
        403 -> "Нет разрешения на эту операцию."
        404 -> "Обращение недоступно."
        409 -> "Обращение закрыто."
        429 -> "Лимит сообщений. Подождите не менее минуты."
        503 -> "Поддержка временно недоступна."
        else -> "Некорректный ответ поддержки (HTTP $status)."
    },
)
