/*
 * Pair of an access token and a refresh token, both plain strings stored under their
 * SerializedName keys.
 */
package io.beldetia.android.models

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class Token(
    @field:SerializedName("token") val token: String,
    @field:SerializedName("refresh_token") val refreshToken: String
) : Serializable
