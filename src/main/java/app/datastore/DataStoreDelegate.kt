/*
 * Property delegate that builds one preferences DataStore per delegate instance on first access
 * and returns that same instance afterwards. It uses double-checked locking over a volatile field.
 * Because the file is resolved from name against the application context, the receiver Context
 * matters only on the first read.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

class DataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) :
    ReadOnlyProperty<Context, DataStore<Preferences>> {
    /**
     * Volatile so that the unlocked fast-path read sees a fully published store.
     */
    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null

    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return cachedDataStore ?: run {
            synchronized(lock) {
                // Second check inside the lock, so two threads that both saw null before locking
                // create only one store.
                if (cachedDataStore == null) {
                    // Migrations and the file location both use the app-wide context rather than
                    // the receiver itself.
                    val applicationContext = thisRef.applicationContext
                    cachedDataStore = PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope
                    ) {
                        applicationContext.preferencesDataStoreFile(name)
                    }
                }

                cachedDataStore!!
            }
        }
    }

}
