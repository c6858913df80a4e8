/*
 * Public entry point for a preferences DataStore property delegate on Context; it only wraps its
 * arguments in DataStoreDelegate.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * By default there is no corruption handler and no migrations, and the scope runs on the default
 * dispatcher under a SupervisorJob, so one failing child does not cancel the others.
 */
public fun createDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = EmptyMigrationsProducer,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> =
    DataStoreDelegate(name, corruptionHandler, produceMigrations, scope)
