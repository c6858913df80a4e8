/*
 * Reads the token pair that the Dart side keeps in Flutter's shared preferences. A stored refresh
 * token is traded for a new pair, which is stored back; when the trade fails the stored pair is
 * returned as it is.
 */
package api

import android.content.Context
import io.beldetia.android.models.Token

class TokenProvider {
    suspend fun getToken(context: Context): Token? {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val token = prefs.getString("flutter.token", null)
        val refreshToken = prefs.getString("flutter.refresh_token", null)
            ?: return token?.let { Token(it, "") }
        return try {
            val tokenDto = ApiClient.factory(context).refreshToken(refreshToken = refreshToken)
            prefs.edit()
                .putString("flutter.token", tokenDto.token)
                .putString("flutter.refresh_token", tokenDto.refreshToken)
                .apply()
            Token(tokenDto.token, tokenDto.refreshToken)
        } catch (e: Exception) {
            token?.let { Token(it, refreshToken) }
        }
    }
}
