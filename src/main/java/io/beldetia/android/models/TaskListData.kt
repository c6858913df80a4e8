/*
 * Holds the tasks under the key "data" plus a separate total count, which is not derived from the
 * list's size.
 */
package io.beldetia.android.models

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class TaskListData(
    @field:SerializedName("data") val tasks: List<Task>,
    @field:SerializedName("total_count") val total: Int
) : Serializable
