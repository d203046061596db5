package com.zalnovik.app

/**
 * Глобальную конфигурацию приложения
 */
object AppConfig {
    /**
     * Fields below are plain mutable vars, held only in memory for this process.
     */
    private const val TAG = "AppConfig"
    
    /**
     * Флаг первого запуска приложения
     */
    var isFirstLaunch: Boolean = true
    
    /**
     * Текущий рабочий домен
     */
    var currentDomain: String = ""

    @JvmName("currentDomainValue")
    fun getCurrentDomain(): String = currentDomain
    
    /**
     * Токен пользователя
     */
    var userToken: String? = null
}
