/*
 * Thrown by ApiClient's interceptor when no network is connected, before a request is sent.
 */
package api

import java.io.IOException

class NoConnectivityException : IOException("No internet connection")
