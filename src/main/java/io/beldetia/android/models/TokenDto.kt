/*
 * Token pair read from the JSON keys token and refresh_token, and Java-serializable.
 */
package io.beldetia.android.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TokenDto(
  @SerializedName("token")
  val token: String,

  @SerializedName("refresh_token")
  val refreshToken: String,
): Serializable
