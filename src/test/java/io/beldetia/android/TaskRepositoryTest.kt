/*
 * Runs TaskRepository and TokenProvider against the API server, using a fresh repository and a
 * fresh ana access token for each call. The tests check the parsed task page, what is cached in
 * SharedPreferencesHelper, and how HTTP failures and lost connectivity map to Response cases. They
 * also check the refresh of the token pair kept in FlutterSharedPreferences.
 */
package io.beldetia.android

import android.content.Context
import android.net.ConnectivityManager
import api.ApiClient
import api.NoConnectivityException
import api.TokenProvider
import io.beldetia.android.models.Response
import io.beldetia.android.models.Token
import io.beldetia.android.storage.SharedPreferencesHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import repository.TaskRepository

@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest : ApiTest() {
    private val prefs get() = SharedPreferencesHelper(context)
    private val repo get() = TaskRepository(ApiClient.factory(context), prefs)
    private fun bearer() = "Bearer " + server.signIn("ana").first
    private fun tasks(bearer: String = bearer(), house: Int = 1) = runBlocking { repo.getTasks(bearer, house, 11, 5) }
    private fun token() = runBlocking { TokenProvider().getToken(context) }
    private fun stored() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .run { Token(getString("flutter.token", null)!!, getString("flutter.refresh_token", null)!!) }

    @Test
    fun getTasksAnswersTheHouseTasksAndStoresThem() {
        val list = (tasks() as Response.Success).response
        // The server sends at most 5 open tasks but counts all open ones, so house 1 gives ids 101
        // to 105 with a total of 7. The page is also cached under the last getTasks argument, 5.
        assertEquals((101..105).toList(), list.tasks.map { it.id })
        assertEquals(listOf("Task 101", "Zone 101"), list.tasks[0].run { listOf(name, zone.name) })
        assertEquals(7, list.total)
        assertEquals(list, prefs.getTaskList(5))
    }

    @Test
    fun completeTaskClosesTheTask() {
        runBlocking { repo.completeTask(bearer(), 101, 1, 11) }
        val list = (tasks() as Response.Success).response
        assertEquals(102, list.tasks[0].id)
        // Closing 101 drops it from the open tasks, so 102 leads and the count falls from 7 to 6.
        assertEquals(6, list.total)
    }

    @Test
    fun failuresGiveTheirResponses() {
        // An unknown bearer gets 401, read as TokenExpiredError; house 2, where ana is no member,
        // gets 403, read as UnAuthorizedError. Offline, getTasks returns an error value while
        // completeTask throws.
        assertTrue(tasks("Bearer unknown") is Response.TokenExpiredError)
        assertTrue(tasks(house = 2) is Response.UnAuthorizedError)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(tasks() is Response.NoConnectivityError)
        assertThrows(NoConnectivityException::class.java) {
            runBlocking { repo.completeTask(bearer(), 101, 1, 11) }
        }
    }

    @Test
    fun getTokenTradesTheStoredRefreshToken() {
        val old = signIn()
        val token = token()!!
        // The server consumes a refresh token when it is used, so both parts of the returned pair
        // are new and they replace the stored pair.
        assertTrue(token.token != old.first && token.refreshToken != old.second)
        assertEquals(token, stored())
        assertTrue(tasks("Bearer " + token.token) is Response.Success)
    }

    @Test
    fun getTokenKeepsThePairWhenRefusedAndIsNullWithNone() {
        assertNull(token())
        // A refresh token the server does not know is refused, and getToken then returns the
        // stored pair untouched; with nothing stored it returns null.
        storeTokens("old", "refused")
        assertEquals(Token("old", "refused"), token())
        assertEquals(Token("old", "refused"), stored())
    }
}
