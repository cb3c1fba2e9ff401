/*
 * Replaces a dictionary property of a managed RealmContent in place. The native dictionary for key
 * is fetched, emptied, and refilled through a map operator from the RealmAny held in value. The
 * realmValue argument passed to invoke is ignored, so the new content always comes from the
 * constructor's value, which must be a RealmAny holding a dictionary.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNUSED_ANONYMOUS_PARAMETER")

package io.landedor.features.content

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.realmAnyMapOperator
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmAny

/**
 * Replaces a dictionary property of a managed [RealmContent] with the dictionary held by [value].
 */
internal class RealmDictionarySetter(
    private val obj: RealmObjectReference<RealmContent>,
    private val key: PropertyKey,
    private val value: Any?,
    private val updatePolicy: UpdatePolicy,
    private val cache: MutableMap<BaseRealmObject, BaseRealmObject>,
) : Function1<RealmAny, Unit> {
    public override fun invoke(realmValue: RealmAny) {
        val nativePointer = RealmInterop.realm_set_dictionary(obj.objectPointer, key)
        // Clearing first makes this a replacement rather than a merge, so keys missing from the
        // new dictionary do not survive.
        RealmInterop.realm_dictionary_clear(nativePointer)
        val operator = realmAnyMapOperator(
            obj.mediator,
            obj.owner,
            nativePointer,
            false,
            false,
        )
        // updatePolicy and cache are passed through to the copying of any objects stored in the
        // dictionary; a value that is not a RealmAny throws ClassCastException.
        operator.putAll(
            (value as RealmAny).asDictionary(),
            updatePolicy,
            cache,
        )
    }
}
