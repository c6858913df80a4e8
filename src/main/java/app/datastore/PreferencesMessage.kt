/*
 * The protobuf message a preferences DataStore file holds.
 */
package app.datastore

typealias PreferencesMessage = androidx.datastore.preferences.PreferencesProto.PreferenceMap
