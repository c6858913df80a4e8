/*
 * Checks the Context-delegated DataStore. A store made by createDataStore(name) is one instance
 * per context and keeps its keys apart from stores of other names. It persists edits to
 * filesDir/datastore/<name>.preferences_pb, which PreferencesSerializer reads back, and bytes it
 * cannot parse must raise CorruptionException.
 */
package io.beldetia.android

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import app.datastore.PreferencesSerializer
import app.datastore.createDataStore
import app.datastore.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Top-level delegates, so each name gets a single store whichever test touches it; "one" and "two"
 * must differ for the isolation check below.
 */
private val Context.one by createDataStore("one")
private val Context.two by createDataStore("two")

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun delegateStoreKeepsValuesInItsFile() = runBlocking {
        val key = intPreferencesKey("n")
        assertSame(context.one, context.one)
        context.one.edit { it[key] = 3 }
        assertEquals(3, context.one.data.first()[key])
        assertNull(context.two.data.first()[key])
        val file = context.preferencesDataStoreFile("one")
        assertEquals(File(context.filesDir, "datastore/one.preferences_pb"), file)
        // Reading the file directly, not through the store, shows the value 3 had reached disk by
        // the time edit returned.
        assertEquals(3, file.inputStream().use { PreferencesSerializer.readFrom(it) }.preferencesMap["n"]!!.integer)
    }

    @Test
    fun readFromTurnsBadBytesIntoCorruptionException() {
        assertThrows(CorruptionException::class.java) { PreferencesSerializer.readFrom("no proto".byteInputStream()) }
    }
}
