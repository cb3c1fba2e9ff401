/*
 * Writes an already-converted RealmValue straight into the property with the given key of a
 * managed RealmContent object, with no copying or type checks of its own.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.landedor.features.content

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

class RealmValueSetter2(
  private val obj: RealmObjectReference<RealmContent>,
  private val key: Long,
) : (RealmValue) -> Unit {

  override fun invoke(realmValue: RealmValue) {
    RealmObjectHelper.setValueTransportByKey(
      obj,
      PropertyKey(key),
      realmValue
    )
  }
}
