package com.zalnovik.app.ui.screens

/**
 * group and currentProgram are mutable, so equals and hashCode change when they are reassigned;
 * don't mutate a channel while it is a map key or set member.
 */
data class Channel( // Объявляем класс данных (как структура данных в C# или record в Python)
    val name: String,  // Неизменяемое свойство: название канала (val = final в Java, readonly в C#)
    val url: String,   // URL потока — ссылка на видеопоток канала
    val logo: String? = null,  // Опциональное свойство: URL логотипа (String? = Nullable в Kotlin)
    var group: String = "Общие",  // Изменяемое: категория/группа канала (значение по умолчанию "Общие")
    val epgId: String? = null,    // ID для связи с телепрограммой (EPG)
    var currentProgram: EPGProgram? = null  // Текущая программа — изменяемая, может быть null
)
