/*
 * Typed values a widget action is run with, looked up by key name.
 */
package actionparams

class ActionParameters(private val values: Map<Key<*>, Any>) {
    data class Key<T>(val name: String)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = values[key] as T?
}
