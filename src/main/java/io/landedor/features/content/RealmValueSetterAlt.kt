@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNUSED_ANONYMOUS_PARAMETER")

package io.landedor.features.content

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmValue

/**
 * Writes a raw transport value into a property of a managed [RealmContent].
 */
internal class RealmValueSetterAlt(
    private val obj: RealmObjectReference<RealmContent>,
    private val key: PropertyKey,
) : Function1<RealmValue, Unit> {
    public override fun invoke(realmValue: RealmValue) {
        // This class adds no conversion or realm ownership check before the write, unlike the
        // object setter.
        RealmObjectHelper.setValueTransportByKey(
            obj,
            key,
            realmValue,
        )
    }
}
