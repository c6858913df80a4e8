/*
 * Runs one HTTP request over an HttpsURLConnection and returns the outcome as a Response instead
 * of throwing. execute gets the connection from ConnectionFactory and refuses anything that is not
 * HTTPS. configureConnection then applies the request headers and the client settings, and execute
 * writes the body for POST. It reads the status, the headers, and both the response and error
 * bodies. Any failure becomes the Response's throwable, and once the cast succeeds the connection
 * is disconnected on every path.
 */
package io.appmetrica.analytics.network.impl

import io.appmetrica.analytics.network.internal.Call
import io.appmetrica.analytics.network.internal.NetworkClient
import io.appmetrica.analytics.network.internal.Request
import io.appmetrica.analytics.network.internal.Response
import javax.net.ssl.HttpsURLConnection

internal class HttpsCall(
    private val client: NetworkClient,
    private val request: Request,
    private val connectionFactory: ConnectionFactory = ConnectionFactory()
) : Call {

    override fun execute(): Response {
        // If the connection cannot be created, the method returns early with a Response that
        // carries only the exception, since there is no connection to disconnect.
        val connection = try {
            connectionFactory.createConnectionForUrl(request.url)
        } catch (exception: Throwable) {
            return Response(exception)
        }
        // A connection that is not HTTPS is refused, because configureConnection uses setters that
        // exist only on HTTPS connections, such as sslSocketFactory.
        val httpsConnection = connection as? HttpsURLConnection
            ?: return Response(IllegalArgumentException("Connection created for ${request.url} does not represent https connection"))

        // These values stay at their defaults until assigned, so a failure partway through keeps
        // whatever was read before it, e.g. a real responseCode with empty bodies and null
        // headers.
        var throwable: Throwable? = null
        var successful = false
        var responseCode: Int = 0
        var responseStream: ByteArray = byteArrayOf()
        var errorStream: ByteArray = byteArrayOf()
        var headers: Map<String, List<String>>? = null
        try {
            configureConnection(httpsConnection)
            if (request.method == "POST") {
                // doOutput must be set before the output stream is requested, otherwise writing
                // the POST body is rejected.
                httpsConnection.doOutput = true

                httpsConnection.outputStream?.use { outputStream ->
                    outputStream.write(request.body)
                    outputStream.flush()
                }
            }

            // Reading responseCode performs the exchange if it has not happened yet, so connection
            // and server errors usually surface here.
            responseCode = httpsConnection.responseCode
            headers = httpsConnection.headerFields
            // Both bodies are read through StreamReader, each with the client's maxResponseSize as
            // its limit.
            responseStream =
                StreamReader.read(maxLength = client.maxResponseSize, streamProvider = ResponseStream(httpsConnection))
            errorStream =
                StreamReader.read(maxLength = client.maxResponseSize, streamProvider = ErrorStream(httpsConnection))
            throwable = null
            successful = true
        } catch (exception: Throwable) {
            throwable = exception
            successful = false
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result or an earlier
            // exception.
            try {
                httpsConnection.disconnect()
            } catch (_: Throwable) {
            }
        }

        return Response(
            successful,
            responseCode,
            responseStream,
            errorStream,
            headers,
            throwable
        )
    }

    /**
     * This must run before any stream or status is touched, because HttpURLConnection rejects
     * property changes once connected. A null client setting leaves the connection's default in
     * place.
     */
    private fun configureConnection(connection: HttpsURLConnection) {
        request.headers.entries.forEach {
            connection.addRequestProperty(it.key, it.value)
        }
        client.readTimeout?.let { connection.readTimeout = it }
        client.connectTimeout?.let { connection.connectTimeout = it }
        client.useCaches?.let { connection.useCaches = it }
        client.instanceFollowRedirects?.let { connection.instanceFollowRedirects = it }

        connection.requestMethod = request.method
        client.sslSocketFactory?.let { connection.sslSocketFactory = it }
    }
}
