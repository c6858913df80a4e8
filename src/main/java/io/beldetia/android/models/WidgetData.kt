/*
 * Household details for one user: house id and name, the user's house_user_id and the role that
 * user holds.
 */
package io.beldetia.android.models

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class WidgetData(
    @field:SerializedName("house_id") val houseId: Int,
    @field:SerializedName("role") val role: String,
    @field:SerializedName("house_user_id") val houseUserId: Int,
    @field:SerializedName("house_name") val houseName: String
) : Serializable
