package io.beldetia.android

import android.content.Context
import android.os.Looper
import apiserver.ApiServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that reach the API stand-in: house 1 "Home" with member ana (house_user_id
 * 11) and tasks 101..107, house 2 "Flat" without her.
 */
abstract class ApiTest {
    lateinit var server: ApiServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer()
        server.addHouse(1, "Home")
        server.addHouse(2, "Flat")
        server.addMember(1, "ana", 11)
        for (id in 101..107) server.addTask(1, ApiServer.Task(id, "Task $id", "Zone $id"))
    }

    @After
    fun stopServer() = server.stop()

    /** Stores a token pair of user as the Dart side keeps it; returns it. */
    fun signIn(user: String = "ana"): Pair<String, String> {
        val pair = server.signIn(user)
        storeTokens(pair.first, pair.second)
        return pair
    }

    fun storeTokens(token: String, refreshToken: String) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.token", token).putString("flutter.refresh_token", refreshToken).commit()
    }

    /** Runs the main looper until condition holds, for background work to land. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in 10 s")
    }
}
