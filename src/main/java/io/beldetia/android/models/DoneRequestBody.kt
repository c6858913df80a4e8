/*
 * Request body naming the tasks completed and who completed them, with the date turned into text
 * once at construction.
 */
package io.beldetia.android.models

import java.io.Serializable
import java.util.Date

import com.google.gson.annotations.SerializedName

class DoneRequestBody(
    @field:SerializedName("task_ids") val taskIds: List<Int>,
    completionDate: Date,
    @field:SerializedName("completer_id") val completerId: Int,
) : Serializable {
    /**
     * Holds Date.toString() output, in the default time zone and the form "EEE MMM dd HH:mm:ss zzz
     * yyyy"; the Date itself is not kept.
     */
    @field:SerializedName("completion_date") val completionDate: String = completionDate.toString()
}
