package com.zalnovik.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

object DomainManager {
    
    private lateinit var preferences: SharedPreferences
    private const val PREF_NAME = "app_config"
    private const val KEY_DOMAINS_LIST = "domains_list"
    private const val KEY_CURRENT_INDEX = "current_index"
    
    // User-Agent для запросов
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    
    
    
    // Удалённые источники конфигурации
    private val GITHUB_DOMAINS_URL = decodeUrl(
        byteArrayOf(),
        byteArrayOf()
    )
    
    private val GITHUB_IWILIWILI_DOMAINS_URL = decodeUrl(
        byteArrayOf(),
        byteArrayOf()
    )
    
    private val PASTEBIN_DOMAINS_URL = decodeUrl(
        byteArrayOf(),
        byteArrayOf()
    )
    
    private val GITFLIC_DOMAINS_URL = decodeUrl(
        byteArrayOf(),
        byteArrayOf()
    )
    
    private val SOFIYA_CDN_URL = decodeUrl(
        byteArrayOf(),
        byteArrayOf()
    )
    
    // Встроенные домены (используются, если кэш пуст)
    
    private val BUILT_IN_DOMAINS = listOf<String>()
    
    // Списки для хранения доменов
    internal var domainsList = mutableListOf<String>()
    
    /**
     * Дешифровка URL из зашифрованных байтов
     */
    private fun decodeUrl(mask: ByteArray, data: ByteArray): String {
        return String(data.mapIndexed { index, byte ->
            val unsigned = byte.toInt() and 0xFF
            val shifted = (unsigned - (index * 17)) and 0xFF
            val rotated = ((shifted shl 5) or (shifted ushr 3)) and 0xFF
            (rotated xor (mask[index % mask.size].toInt() and 0xFF)).toByte()
        }.toByteArray())
    }
    
    /**
     * Инициализация менеджера доменов
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        loadDomainsFromCache()
    }
    
    /**
     * Загружает домены из кэша
     */
    private fun loadDomainsFromCache() {
        val cached = preferences.getString(KEY_DOMAINS_LIST, null)
        if (cached != null) {
            domainsList = cached.split(",").toMutableList()
            Log.d("DomainManager", "📦 Из кэша: ${domainsList.size} доменов")
        } else {
            domainsList = BUILT_IN_DOMAINS.toMutableList()
            Log.d("DomainManager", "📦 Встроенные: ${domainsList.size} доменов")
        }
    }
    
    /**
     * Сохраняет домены в кэш
     */
    internal fun saveDomainsToCache() {
        preferences.edit()
            .putString(KEY_DOMAINS_LIST, domainsList.joinToString(","))
            .apply()
    }
    
    /**
     * Получает текущий домен
     */
    fun getCurrentDomain(): String {
        val index = preferences.getInt(KEY_CURRENT_INDEX, 0)
        return if (index < domainsList.size) {
            domainsList[index]
        } else {
            domainsList.firstOrNull() ?: BUILT_IN_DOMAINS.first()
        }
    }
    
    /**
     * Получает индекс текущего домена
     */
    fun getCurrentDomainIndex(): Int {
        return preferences.getInt(KEY_CURRENT_INDEX, 0)
    }
    
    /**
     * Получает все домены
     */
    fun getAllDomains(): List<String> {
        return domainsList.toList()
    }
    
    /**
     * Обновляет домены из удалённых источников
     * Использует Dispatchers.IO для сетевых операций
     */
    suspend fun updateDomainsFromGitHub(): Boolean = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val sources = listOf(
            "" to GITHUB_DOMAINS_URL,
            "" to GITHUB_IWILIWILI_DOMAINS_URL,
            "Pastebin" to PASTEBIN_DOMAINS_URL,
            "" to GITFLIC_DOMAINS_URL,
            "" to SOFIYA_CDN_URL
        )
        
        for ((_, url) in sources) {
            try {
                Log.d("DomainManager", "🌐 Загрузка конфигурации...")
                val domains = fetchDomainsFromUrl(url)
                if (domains.isNotEmpty()) {
                    domainsList.clear()
                    domainsList.addAll(domains)
                    saveDomainsToCache()
                    Log.d("DomainManager", "✅ Обновлено: ${domains.size} доменов")
                    return@withContext true
                }
            } catch (e: Exception) {
                Log.e("DomainManager", "❌ Ошибка загрузки конфигурации: ${e.javaClass.simpleName}")
            }
        }
        
        Log.w("DomainManager", "⚠️ Все источники недоступны, используем кэш/встроенные")
        return@withContext false
    }
    
    /**
     * Загружает список доменов по URL
     * Использует use{} для закрытия ресурсов
     */
    internal fun fetchDomainsFromUrl(urlString: String): List<String> {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", USER_AGENT)
        
        val responseCode = connection.responseCode
        Log.d("DomainManager", "${responseCode}")
        return if (responseCode == 200) {
            // use{} закрывает reader вместе с inputStream
            val content = connection.inputStream.bufferedReader().use { reader ->
                reader.readText()
            }
            
            content.lines()
                .map { it.trim() }
                .filter { line ->
                    line.isNotEmpty() &&
                    (line.startsWith("https://") || line.startsWith("http://"))
                }
                .distinct()
        } else {
            emptyList()
        }
    }
    
    /**
     * Переключается на домен по индексу
     */
    fun setCurrentDomainIndex(index: Int) {
        if (index in domainsList.indices) {
            preferences.edit().putInt(KEY_CURRENT_INDEX, index).apply()
        }
    }
    
    /**
     * Переключается на следующий домен
     */
    fun switchToNextDomain(): String {
        val currentIndex = preferences.getInt(KEY_CURRENT_INDEX, 0)
        val nextIndex = (currentIndex + 1) % domainsList.size
        setCurrentDomainIndex(nextIndex)
        return getCurrentDomain()
    }
    
    /**
     * Проверяет доступность конкретного домена
     */
    suspend fun isDomainAvailable(domain: String, timeout: Int = 5000): Boolean = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            Log.d("DomainManager", "🔄 Проверяем домен №${domainsList.indexOf(domain) + 1}")
            
            val url = URL("$domain/api/notifications.php")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            
            val responseCode = connection.responseCode
            val available = responseCode in 200..399
            
            Log.d("DomainManager", "📡 Домен №${domainsList.indexOf(domain) + 1}: HTTP $responseCode, доступен=$available")
            available
        } catch (e: Exception) {
            Log.d("DomainManager", "❌ Домен №${domainsList.indexOf(domain) + 1}: ${e.javaClass.simpleName}")
            false
        }
    }
    
    /**
     * Ищет первый доступный домен
     */
    suspend fun findAvailableDomain(): String? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        for (domain in domainsList) {
            if (isDomainAvailable(domain)) {
                return@withContext domain
            }
        }
        null
    }
    
    /**
     * Пробует подключиться, перебирая все домены по кругу
     */
    suspend fun tryConnectWithFallback(): String? {
        val currentIndex = preferences.getInt(KEY_CURRENT_INDEX, 0)
        
        Log.d("DomainManager", "🔍 Поиск рабочего домена...")
        
        for (i in domainsList.indices) {
            val index = (currentIndex + i) % domainsList.size
            val domain = domainsList[index]
            
            Log.d("DomainManager", "🔍 Попытка $i: домен №${index + 1}")
            
            if (isDomainAvailable(domain)) {
                Log.d("DomainManager", "✅ Рабочий домен №${index + 1}")
                setCurrentDomainIndex(index)
                return domain
            }
        }
        
        Log.e("DomainManager", "❌ Все домены недоступны!")
        return null
    }
}
