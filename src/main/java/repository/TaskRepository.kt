/*
 * Fetches and completes the tasks of a house on the API server. getTasks stores each list it gets
 * for the widget and answers every failure with the matching Response case.
 */
package repository

import api.NoConnectivityException
import io.beldetia.android.api_client.ApiInterface
import io.beldetia.android.models.DoneRequestBody
import io.beldetia.android.models.Response
import io.beldetia.android.models.TaskListData
import io.beldetia.android.storage.SharedPreferencesHelper
import retrofit2.HttpException
import java.util.Date

class TaskRepository(
    private val api: ApiInterface,
    private val prefs: SharedPreferencesHelper
) {
    /**
     * Always fetches; force is accepted from callers that ask for a fresh list.
     */
    suspend fun getTasks(
        bearer: String,
        houseId: Int,
        houseUserId: Int,
        appWidgetId: Int,
        force: Boolean = false
    ): Response<TaskListData> {
        return try {
            val taskListData = api.getTodayTasks(authorization = bearer, houseId = houseId)
            prefs.saveTaskList(appWidgetId, taskListData)
            Response.Success(taskListData)
        } catch (e: NoConnectivityException) {
            Response.NoConnectivityError(e.message ?: "")
        } catch (e: HttpException) {
            when (e.code()) {
                401 -> Response.TokenExpiredError()
                403 -> Response.UnAuthorizedError()
                else -> Response.Error(e.message())
            }
        } catch (e: Exception) {
            Response.Error(e.message ?: e.toString())
        }
    }

    /**
     * Posts the completion by this house member now; failures, NoConnectivityException among
     * them, reach the caller.
     */
    suspend fun completeTask(bearer: String, taskId: Int, houseId: Int, houseUserId: Int) {
        api.setTaskDone(
            authorization = bearer,
            zoneName = "",
            houseId = houseId,
            body = DoneRequestBody(listOf(taskId), Date(), houseUserId)
        )
    }
}
