/*
 * Converts between the set of permission names and its protobuf form by encoding each name to
 * UTF-8 bytes and back. A null permissions array decodes to an empty set, and duplicate entries
 * collapse into one through toSet.
 */
package io.appmetrica.analytics.remotepermissions.impl

import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter

internal class RemotePermissionsConverter : ProtobufConverter<PermissionList, PermissionsProto> {
    override fun fromModel(value: PermissionList) = PermissionsProto().apply {
        permissions = value.permissions
            .map { permission -> permission.toByteArray() }
            .toTypedArray()
    }

    override fun toModel(value: PermissionsProto) = PermissionList(
        permissions = value.permissions?.map { permission -> String(permission) }?.toSet()
            ?: emptySet()
    )
}
