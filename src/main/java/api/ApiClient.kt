/*
 * Builds the ApiInterface the widget uses: Retrofit with Gson on OkHttp, against the base URL of
 * the api_base_url string resource. Every request first checks that a network is connected.
 */
package api

import android.content.Context
import android.net.ConnectivityManager
import io.beldetia.android.R
import io.beldetia.android.api_client.ApiInterface
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun factory(context: Context): ApiInterface {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                @Suppress("DEPRECATION")
                if (connectivityManager.activeNetworkInfo?.isConnected != true) {
                    throw NoConnectivityException()
                }
                chain.proceed(chain.request())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiInterface::class.java)
    }
}
