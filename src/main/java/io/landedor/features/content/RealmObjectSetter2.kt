/*
 * Stores a link to another Realm object in a property of a managed RealmContent object, given the
 * property's key. invoke takes the object out of the incoming RealmAny and makes sure it is
 * managed in this Realm. It does this by accepting an object that is already managed by the same
 * Realm, or by copying an unmanaged one in under the update policy and cache. It then writes the
 * object's reference through a native transport allocated for the call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.landedor.features.content

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.UnmanagedToManagedObjectCache
import io.realm.kotlin.internal.copyToRealm
import io.realm.kotlin.internal.realmObjectReference
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

class RealmObjectSetter2(
  private val obj: RealmObjectReference<RealmContent>,
  private val key: Long,
  private val updatePolicy: UpdatePolicy,
  private val cache: UnmanagedToManagedObjectCache
) : (RealmAny) -> Unit {
  override fun invoke(realmValue: RealmAny) {
    val value = realmValue.asRealmObject(BaseRealmObject::class)
    // Validity is checked before the mediator or owner is read, so a deleted or closed parent
    // fails here.
    obj.checkValid()
    val mediator = obj.mediator
    val realmReference = obj.owner
    // When realmValue holds no object, value is null, objectValue stays null, and a transport
    // built from a null reference is written.
    val objectValue = value?.let { obj ->
      val newRealmObject = obj.realmObjectReference

      // If the child exists, validate it belongs to this Realm and then return.
      if (newRealmObject != null) {
        // A managed object from another Realm version fails this check with
        // IllegalArgumentException, and nothing is written.
        require(newRealmObject.owner == realmReference) {
          "Cannot import an outdated object. Use findLatest(object) to find an\n" +
                  "up-to-date version of the object in the given context before importing\n" +
                  "it."
        }
        obj
      } else {
        // Manage the value object first.
        copyToRealm(mediator, realmReference.asValidLiveRealmReference(), obj, updatePolicy, cache)
      }
    }
    val objRef = objectValue?.realmObjectReference
    // Native memory for the transport comes from this allocator.
    val allocator = JvmMemTrackingAllocator()
    try {
      RealmObjectHelper.setValueTransportByKey(
        obj,
        PropertyKey(key),
        allocator.realmObjectTransport(objRef),
      )
    } finally {
      // Freeing in finally releases that memory even if the set throws.
      allocator.free()
    }
  }
}
