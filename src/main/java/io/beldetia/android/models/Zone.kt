/*
 * A zone holding only a name; it must stay Serializable because serializing a Task also serializes
 * its Zone.
 */
package io.beldetia.android.models

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class Zone(
    @field:SerializedName("name") val name: String
) : Serializable
