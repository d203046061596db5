package com.zalnovik.app.ui.screens

/**
 * Times are plain Long values; nothing here requires endTime to follow startTime.
 */
data class EPGProgram(  // Класс программы телепередачи
    val title: String,      // Название программы
    val startTime: Long,    // Время начала
    val endTime: Long       // Время окончания
)
