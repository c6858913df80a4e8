/*
 * Retrofit endpoints the widget calls: mark house tasks complete, fetch today's task list for the
 * widget, and trade a refresh token for a new token pair. All calls are suspend functions, so they
 * must run inside coroutines, and their Content-Type and Connection headers default to JSON
 * keep-alive.
 */
package io.beldetia.android.api_client

import io.beldetia.android.models.DoneRequestBody
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.TokenDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiInterface {
  /**
   * houseId fills the {houseId} path segment, the zone name travels as a header, and nothing is
   * returned on success.
   */
  @POST("/houses/{houseId}/tasks/complete")
  suspend fun setTaskDone(
    @Header("Content-Type") contentType: String = "application/json",
    @Header("Connection") connection: String = "keep-alive",
    @Header("Authorization") authorization: String,
    @Header("zone_name") zoneName: String,
    @Path("houseId") houseId: Int,
    @Body body: DoneRequestBody,
  )

  @GET("/houses/{houseId}/tasks/today/widget")
  suspend fun getTodayTasks(
    @Header("Content-Type") contentType: String = "application/json",
    @Header("Connection") connection: String = "keep-alive",
    @Header("Authorization") authorization: String,
    @Path("houseId") houseId: Int
  ): TaskListData

  /**
   * The refresh token is sent in the URL path, not in a body.
   */
  @GET("/auth/refresh/{refreshToken}")
  suspend fun refreshToken(
    @Header("Content-Type") contentType: String = "application/json",
    @Header("Connection") connection: String = "keep-alive",
    @Path("refreshToken") refreshToken: String,
  ): TokenDto
}
