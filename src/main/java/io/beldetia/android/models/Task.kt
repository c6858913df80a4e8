/*
 * One task with its id, its name and the zone it belongs to, each stored under its SerializedName
 * key.
 */
package io.beldetia.android.models

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class Task(
    @field:SerializedName("id") val id: Int,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("zone") val zone: Zone
) : Serializable
