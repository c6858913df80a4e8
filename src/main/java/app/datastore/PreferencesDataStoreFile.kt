/*
 * Where a preferences DataStore named name keeps its data: files/datastore/<name>.preferences_pb.
 */
package app.datastore

import android.content.Context
import java.io.File

fun Context.preferencesDataStoreFile(name: String): File =
    File(applicationContext.filesDir, "datastore/$name.preferences_pb")
