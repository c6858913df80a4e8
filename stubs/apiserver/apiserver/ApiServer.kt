/*
 * Stand-in for the app's API server (the real one cannot be had here), for tests and the example:
 * the three endpoints of ApiInterface over HTTP on this machine, from houses, members, tasks and
 * tokens that its caller sets up in memory.
 * - GET /houses/{houseId}/tasks/today/widget: the first 5 open tasks and the open count.
 * - POST /houses/{houseId}/tasks/complete: closes the posted task_ids.
 * - GET /auth/refresh/{refreshToken}: a new token pair for a known refresh token.
 * An unknown or expired bearer gets 401; a user who is no member of the house gets 403.
 */
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class ApiServer(port: Int = 8089) {
    class Task(val id: Int, val name: String, val zone: String) {
        var completerId: Int? = null
    }

    private class House(val name: String) {
        val members = mutableMapOf<String, Int>() // user -> house_user_id
        val tasks = mutableListOf<Task>()
    }

    private val gson = Gson()
    private val houses = mutableMapOf<Int, House>()
    private val accessTokens = mutableMapOf<String, String>() // token -> user
    private val refreshTokens = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun addHouse(houseId: Int, name: String) {
        houses[houseId] = House(name)
    }

    @Synchronized
    fun addMember(houseId: Int, user: String, houseUserId: Int) {
        houses.getValue(houseId).members[user] = houseUserId
    }

    @Synchronized
    fun addTask(houseId: Int, task: Task) {
        houses.getValue(houseId).tasks.add(task)
    }

    @Synchronized
    fun task(houseId: Int, taskId: Int): Task = houses.getValue(houseId).tasks.first { it.id == taskId }

    /** A new (token, refresh token) pair for user. */
    @Synchronized
    fun signIn(user: String): Pair<String, String> {
        val pair = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        accessTokens[pair.first] = user
        refreshTokens[pair.second] = user
        return pair
    }

    /** The access token stops working, as when it expires. */
    @Synchronized
    fun expire(token: String) {
        accessTokens.remove(token)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path.size == 3 && path[0] == "auth" && path[1] == "refresh") {
            val user = refreshTokens.remove(path[2]) ?: return reply(exchange, 401, null)
            val (token, refreshToken) = signIn(user)
            return reply(exchange, 200, mapOf("token" to token, "refresh_token" to refreshToken))
        }
        if (path.size < 4 || path[0] != "houses" || path[2] != "tasks") return reply(exchange, 404, null)
        val house = houses[path[1].toIntOrNull()] ?: return reply(exchange, 404, null)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = accessTokens[bearer] ?: return reply(exchange, 401, null)
        val houseUserId = house.members[user] ?: return reply(exchange, 403, null)
        val open = house.tasks.filter { it.completerId == null }
        when (path.drop(3)) {
            listOf("today", "widget") -> reply(exchange, 200, mapOf(
                "data" to open.take(5).map { mapOf("id" to it.id, "name" to it.name, "zone" to mapOf("name" to it.zone)) },
                "total_count" to open.size
            ))
            listOf("complete") -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                // Only the signed-in member may complete in their own name.
                if (body["completer_id"].asInt != houseUserId) return reply(exchange, 403, null)
                val ids = body["task_ids"].asJsonArray.map { it.asInt }
                open.filter { it.id in ids }.forEach { it.completerId = houseUserId }
                reply(exchange, 200, null)
            }
            else -> reply(exchange, 404, null)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
