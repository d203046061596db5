// A stand-in for the app's backend server (the catalogue API on the current domain), because that
// server is not available. It serves the paths of data.api.MovieApiService plus api/notifications.php,
// api/banners.php and api/stats.php from the data set in stubs/server/catalog.json, on the JDK's own HTTP server, and the
// account endpoints of data.auth.AllaAuthManager (api/login.php, devices.php, device_status.php,
// logout_all_devices.php), which read the user from the stand-in Firebase ID token sent as id_token.
package com.zalnovik.app.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections

class CatalogServer(dataFile: File = File("stubs/server/catalog.json"), port: Int = 0) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val movies = data.getAsJsonArray("movies").map { it.asJsonObject }
    private val actors = data.getAsJsonArray("actors").map { it.asJsonObject }.associateBy { it.str("id") }
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every api/stats.php call, as its query parameters, in arrival order. */
    val events: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    /** Paths (e.g. /api/device_status.php) answered with HTTP 503, as a server in trouble would. */
    val failing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** Origin the app saves in its domain list, e.g. http://127.0.0.1:PORT (no trailing slash). */
    val origin: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): CatalogServer = apply { server.start() }
    fun stop() = server.stop(0)

    private class NotFound : Exception()
    private class BadToken : Exception()

    /** A signed-in account as the auth endpoints keep it: its user, profiles and devices (by device uid). */
    private class Account(val user: JsonObject, val profiles: JsonArray, val devices: LinkedHashMap<String, JsonObject>)

    private val accounts = HashMap<String, Account>()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private var nextId = 1

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val (code, body) = if (ex.requestURI.path in failing) 503 to JsonObject() else try {
            200 to route(ex.requestURI.path, q + bodyFields(ex))
        } catch (e: BadToken) {
            401 to JsonObject().apply { addProperty("success", false); addProperty("error", "invalid_firebase_token") }
        } catch (e: NotFound) {
            404 to JsonObject().apply { addProperty("success", false); addProperty("error", "not_found") }
        } catch (e: NumberFormatException) {
            400 to JsonObject().apply { addProperty("success", false); addProperty("error", "bad_request") }
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(path: String, q: Map<String, String>): JsonElement = when (path) {
        "/api/movies.php" -> page(filter(q), q)
        "/api/popular.php" -> {
            val min = q["min_views"]?.toInt() ?: 100
            val found = movies.filter { it.num("views") >= min }.sortedByDescending { it.num("views") }
            list(found.take(q["limit"]?.toInt() ?: 20).map(::summary), false)
        }
        "/api/search.php" -> {
            val text = q["query"].orEmpty().trim().lowercase()
            val found = movies.filter { m -> text.isNotEmpty() && listOf("name", "original_name").any { m.str(it).lowercase().contains(text) } }
            page(found, q).apply { remove("success"); addProperty("total", found.size) }
        }
        "/api/genres.php" -> strings(movies.flatMap { it.strs("genres") }.distinct().sorted())
        "/api/countries.php" -> strings(movies.flatMap { it.strs("countries") }.distinct().sorted())
        "/api/movie.php" -> detail(movie(q["token"]))
        "/api/cast.php" -> movie(q["token"]).let { m ->
            JsonObject().apply {
                add("cast", JsonArray().apply { m.getAsJsonArray("cast").forEach { c -> add(person(c.asJsonObject.str("id"), c.asJsonObject.get("roles"), null)) } })
                add("directors", JsonArray().apply { m.strs("directors").forEach { add(person(it, null, "director")) } })
            }
        }
        "/api/actor.php" -> actor(q["id"]).deepCopy()
        "/api/actor-films.php" -> filmography(actor(q["id"]).str("id"), q)
        "/api/new-episodes.php" -> newEpisodes(q["days"]?.toInt() ?: 2, q["limit"]?.toInt() ?: 10)
        "/api/notifications.php" -> JsonObject().apply { addProperty("success", true); add("data", data.get("notifications")) }
        "/api/banners.php" -> JsonObject().apply { addProperty("success", true); add("data", data.get("banners")) }
        "/api/stats.php" -> { events.add(q); JsonObject().apply { addProperty("success", true) } }
        "/api/alloha.php" -> JsonObject().apply { add("data", JsonObject().apply { add("iframe_trailer", movie(q["token"]).get("trailer")) }) }
        "/api/colaps-domain.php" -> JsonObject().apply { add("domain", data.get("player_domain")) }
        "/api/login.php" -> login(claims(q), q)
        "/api/devices.php" -> devices(claims(q))
        "/api/device_status.php" -> ok().apply { addProperty("allowed", synchronized(accounts) { accounts[claims(q).str("uid")]?.devices?.containsKey(q["device_id"]) == true }) }
        "/api/logout_all_devices.php" -> { synchronized(accounts) { accounts[claims(q).str("uid")]?.devices?.clear() }; ok() }
        else -> throw NotFound()
    }

    private fun movie(token: String?) = movies.firstOrNull { it.str("token") == token } ?: throw NotFound()
    private fun actor(id: String?) = actors[id] ?: throw NotFound()

    // Catalogue filters: every given parameter must match; order defaults to date (time added), descending.
    private fun filter(q: Map<String, String>): List<JsonObject> {
        fun range(key: String, field: String, m: JsonObject): Boolean {
            val v = m.num(field)
            return q["${key}_from"]?.let { v >= it.toDouble() } != false && q["${key}_to"]?.let { v <= it.toDouble() } != false
        }
        fun has(list: List<String>, value: String?) = value == null || list.any { it.equals(value, ignoreCase = true) }
        val found = movies.filter { m ->
            (q["category"] == null || m.str("category_slug") == q["category"]) &&
                range("year", "year", m) && range("rating_kp", "rating_kp", m) && range("rating_imdb", "rating_imdb", m) &&
                (q["age"] == null || m.num("age") <= q.getValue("age").toDouble()) &&
                (q["quality"] == null || m.str("quality") == q["quality"]) &&
                (q["translation"] == null || m.getAsJsonArray("translations").any { it.asJsonObject.str("translation_id") == q["translation"] }) &&
                has(m.strs("genres"), q["genre"]) && has(m.strs("countries"), q["country"])
        }
        val field = when (q["order"] ?: "date") {
            "date" -> "added"; "name" -> "name"; "year" -> "year"; "rating_kp", "rating" -> "rating_kp"
            "rating_imdb" -> "rating_imdb"; "views" -> "views"; else -> "added"
        }
        val sorted = if (field == "added" || field == "name") found.sortedBy { it.str(field) } else found.sortedBy { it.num(field) }
        return if (q["order_dir"]?.lowercase() == "asc") sorted else sorted.reversed()
    }

    private fun page(found: List<JsonObject>, q: Map<String, String>, item: (JsonObject) -> JsonObject = ::summary): JsonObject {
        val page = (q["page"]?.toInt() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toInt() ?: 20).coerceAtLeast(1)
        val items = found.drop((page - 1) * limit).take(limit).map(item)
        return list(items, found.size > page * limit)
    }

    private fun list(items: List<JsonObject>, hasMore: Boolean) = JsonObject().apply {
        addProperty("success", true)
        add("data", JsonArray().apply { items.forEach(::add) })
        addProperty("has_more", hasMore)
    }

    private val summaryKeys = listOf("id", "token", "name", "original_name", "year", "poster", "rating_kp", "rating_imdb",
        "rating_tmdb", "description", "trailer", "category_slug")

    private fun summary(m: JsonObject) = JsonObject().apply { summaryKeys.forEach { k -> m.get(k)?.let { add(k, it) } } }

    private fun detail(m: JsonObject) = summary(m).apply {
        listOf("category_name", "iframe", "translations", "seasons").forEach { k -> m.get(k)?.let { add(k, it) } }
        addProperty("genre", m.strs("genres").joinToString(", "))
        addProperty("country", m.strs("countries").joinToString(", "))
    }

    private fun person(id: String, roles: JsonElement?, teamRole: String?) = actor(id).deepCopy().apply {
        roles?.let { add("roles", it) }
        teamRole?.let { addProperty("team_role", it) }
    }

    private fun filmography(id: String, q: Map<String, String>): JsonObject {
        val films = movies.mapNotNull { m ->
            val roles = m.getAsJsonArray("cast").map { it.asJsonObject }.firstOrNull { it.str("id") == id }?.get("roles")
                ?: if (id in m.strs("directors")) JsonArray().apply { add("Режиссёр") } else return@mapNotNull null
            JsonObject().apply {
                listOf("token", "name", "year", "poster").forEach { add(it, m.get(it)) }
                add("movie_id", m.get("id"))
                add("roles", roles)
            }
        }.sortedByDescending { it.num("year") }
        return page(films, q) { it }.apply { remove("success"); addProperty("page", (q["page"]?.toInt() ?: 1).coerceAtLeast(1)); addProperty("total", films.size) }
    }

    // Each entry is dated hours_ago before now, so "days" always means the last days of the running server.
    private fun newEpisodes(days: Int, limit: Int): JsonArray {
        val now = LocalDateTime.now()
        return JsonArray().apply {
            data.getAsJsonArray("new_episodes").map { it.asJsonObject }
                .filter { it.num("hours_ago") <= days * 24.0 }
                .sortedBy { it.num("hours_ago") }.take(limit)
                .forEach { e ->
                    val m = movie(e.str("movie_token"))
                    add(JsonObject().apply {
                        add("movie_id", m.get("id")); add("movie_token", m.get("token")); add("movie_name", m.get("name"))
                        add("movie_poster", m.get("poster")); add("last_season", e.get("last_season")); add("last_episode", e.get("last_episode"))
                        addProperty("last_update", now.minusHours(e.num("hours_ago").toLong()).format(stamp))
                    })
                }
        }
    }

    private fun strings(values: List<String>) = JsonArray().apply { values.forEach(::add) }

    /** The fields of a JSON object body (POST), as strings; none for other requests. */
    private fun bodyFields(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = runCatching { JsonParser.parseString(body) }.getOrNull() as? JsonObject ?: return emptyMap()
        return json.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
    }

    /** The claims of the unsigned stand-in Firebase ID token (payload uid, email, email_verified, name, exp). */
    private fun claims(q: Map<String, String>): JsonObject {
        val payload = q["id_token"]?.split('.')?.getOrNull(1) ?: throw BadToken()
        val claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload))).asJsonObject }
            .getOrNull() ?: throw BadToken()
        if (claims.str("uid").isBlank() || claims.num("exp") * 1000 < System.currentTimeMillis()) throw BadToken()
        return claims
    }

    private fun ok() = JsonObject().apply { addProperty("success", true) }

    // The first login makes the user with one default profile; each login records (or refreshes) the sending device.
    private fun login(claims: JsonObject, q: Map<String, String>): JsonObject = synchronized(accounts) {
        val account = accounts.getOrPut(claims.str("uid")) {
            val id = nextId++
            val name = claims.str("name").ifBlank { claims.str("email").substringBefore("@").ifBlank { "Основной" } }
            Account(JsonObject().apply { addProperty("id", id.toString()); addProperty("firebase_uid", claims.str("uid")) },
                JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("public_id", "p$id"); addProperty("name", name); add("avatar", null)
                        addProperty("profile_type", "adult"); addProperty("age_limit", 0); addProperty("is_default", 1)
                    })
                }, LinkedHashMap())
        }
        account.user.apply {
            addProperty("email", claims.str("email")); addProperty("email_verified", claims.get("email_verified")?.asBoolean == true)
            addProperty("display_name", claims.str("name").ifBlank { null }); add("photo_url", null)
        }
        val now = LocalDateTime.now().format(stamp)
        q["device_id"]?.let { uid ->
            val device = account.devices.getOrPut(uid) {
                JsonObject().apply { addProperty("id", nextId++); addProperty("device_uid", uid); addProperty("created_at", now) }
            }
            listOf("device_type", "device_name", "manufacturer", "model", "os_version", "app_version").forEach { device.addProperty(it, q[it]) }
            device.addProperty("platform", "android")
            device.addProperty("last_seen_at", now)
        }
        ok().apply { add("user", account.user.deepCopy()); add("profiles", account.profiles.deepCopy()) }
    }

    private fun devices(claims: JsonObject) = ok().apply {
        add("devices", JsonArray().apply { synchronized(accounts) { accounts[claims.str("uid")]?.devices?.values?.forEach { add(it.deepCopy()) } } })
    }
}

private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
private fun JsonObject.num(key: String): Double = get(key)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
private fun JsonObject.strs(key: String): List<String> = (get(key) as? JsonArray)?.map { it.asString }.orEmpty()

/** Runs the stand-in by itself: `main [port] [data file]`; port 0 or none picks a free one. */
fun main(args: Array<String>) {
    val server = CatalogServer(File(args.getOrElse(1) { "stubs/server/catalog.json" }), args.getOrElse(0) { "0" }.toInt()).start()
    println("Stand-in backend at ${server.origin} (put it in app_config/domains_list); Ctrl-C stops it")
}
