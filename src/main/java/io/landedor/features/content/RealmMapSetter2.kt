@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.landedor.features.content

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.UnmanagedToManagedObjectCache
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.realmAnyMapOperator
import io.realm.kotlin.types.RealmAny

/**
 * Replaces the dictionary property at `key` with the map in `value`, not the invoke argument. The
 * cast throws if `value` is not a RealmAny.
 */
class RealmMapSetter2(
  private val obj: RealmObjectReference<RealmContent>,
  private val key: Long,
  private val value: Any,
  private val updatePolicy: UpdatePolicy,
  private val cache: UnmanagedToManagedObjectCache
) : (RealmAny) -> Unit {
  override fun invoke(realmValue: RealmAny) {
    val nativePointer = RealmInterop.realm_set_dictionary(obj.objectPointer, PropertyKey(key))
    // Cleared first, so keys missing from the new map do not survive putAll.
    RealmInterop.realm_dictionary_clear(nativePointer)
    val operator =
      realmAnyMapOperator(
        obj.mediator,
        obj.owner,
        nativePointer,
        false,
        false
      )
    operator
      .putAll((value as RealmAny).asDictionary(), updatePolicy, cache)
  }
}
