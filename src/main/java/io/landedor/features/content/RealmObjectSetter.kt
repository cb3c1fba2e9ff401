/*
 * Points an object property of a managed RealmContent at the object held by a RealmAny. invoke
 * extracts the object and checks that the target is still valid. It then uses a managed object as
 * is if it comes from the same realm version, or copies an unmanaged one into that realm first.
 * Finally it writes the object's reference through a native transport that exists only for this
 * call. If the RealmAny holds no object, the reference is null and that null is what gets written.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNUSED_ANONYMOUS_PARAMETER")

package io.landedor.features.content

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.copyToRealm
import io.realm.kotlin.internal.realmObjectReference
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.MemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

/**
 * Stores the object held by a [RealmAny] into an object property of a managed [RealmContent].
 */
internal class RealmObjectSetter(
    private val obj: RealmObjectReference<RealmContent>,
    private val key: PropertyKey,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>,
) : Function1<RealmAny, Unit> {
    public override fun invoke(realmValue: RealmAny) {
        val value: BaseRealmObject? = realmValue.asRealmObject(BaseRealmObject::class)
        // The target is validated before any import, so a stale target fails before an unmanaged
        // object is copied into the realm.
        obj.checkValid()

        val mediator = obj.mediator
        val realmReference = obj.owner

        // Managed objects must come from the same realm version; unmanaged ones are copied in first
        val imported: BaseRealmObject? =
            value?.let { candidate ->
                candidate.realmObjectReference?.let { candidateRef ->
                    require(candidateRef.owner == realmReference) {
                        "Cannot import an outdated object. Use findLatest(object) to find an\n" +
                            "up-to-date version of the object in the given context before importing\n" +
                            "it."
                    }
                    // A managed candidate is linked directly without copying; an object from
                    // another version never gets this far, because the require above throws
                    // IllegalArgumentException.
                    candidate
                } ?: copyToRealm(
                    mediator,
                    realmReference.asValidLiveRealmReference(),
                    candidate,
                    updatePolicy,
                    cache,
                )
            }
        // objRef is null when the RealmAny held no object.
        val objRef = imported?.let { it.realmObjectReference }

        // The allocator owns the native memory behind the transport built below.
        val allocator: MemTrackingAllocator = JvmMemTrackingAllocator()
        try {
            RealmObjectHelper.setValueTransportByKey(
                obj,
                key,
                allocator.realmObjectTransport(objRef),
            )
        } finally {
            // Freeing in finally releases that memory even when setValueTransportByKey throws.
            allocator.free()
        }
    }
}
