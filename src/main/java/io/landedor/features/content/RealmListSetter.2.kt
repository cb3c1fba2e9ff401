@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.landedor.features.content

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.UnmanagedToManagedObjectCache
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.realmAnyListOperator
import io.realm.kotlin.types.RealmAny

/**
 * Replaces the list property at `key` with the list in `value`, not the invoke argument. The cast
 * throws if `value` is not a RealmAny.
 */
class RealmListSetter(
  private val obj: RealmObjectReference<RealmContent>,
  private val key: Long,
  private val value: Any,
  private val updatePolicy: UpdatePolicy,
  private val cache: UnmanagedToManagedObjectCache
) : (RealmAny) -> Any {
  override fun invoke(realmValue: RealmAny): Any {
    val nativePointer = RealmInterop.realm_set_list(obj.objectPointer, PropertyKey(key))
    // Cleared first, so the insert at index 0 leaves exactly the new elements with no old ones
    // after them.
    RealmInterop.realm_list_clear(nativePointer)
    val operator =
      realmAnyListOperator(
        obj.mediator,
        obj.owner,
        nativePointer,
        false,
        false
      )
    return operator
      .insertAll(0, (value as RealmAny).asList(), updatePolicy, cache)
  }
}
