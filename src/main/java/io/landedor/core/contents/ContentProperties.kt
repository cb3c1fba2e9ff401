package io.landedor.core.contents

import io.landedor.core.contents.attachments.MutableContentAttachment
import kotlinx.serialization.Transient
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField

/**
 * The properties this content stores and serializes itself: those with a backing field and
 * without @Transient, made accessible. Members delegated to the wrapped Content are left out.
 */
val Content.properties: List<KProperty1<out Content, *>>
    get() = this::class.memberProperties
        .filter { it.javaField != null && it.findAnnotation<Transient>() == null }
        .onEach { it.isAccessible = true }

/**
 * The [properties] holding a MutableList.
 */
val Content.listProperties: List<KProperty1<out Content, *>>
    get() = properties.filter { it.returnType.isSubtypeOf(MutableList::class.starProjectedType) }

/**
 * The [properties] holding a MutableContentAttachment.
 */
val Content.attachmentProperties: List<KProperty1<out Content, *>>
    get() = properties.filter { it.returnType.isSubtypeOf(MutableContentAttachment::class.starProjectedType) }
