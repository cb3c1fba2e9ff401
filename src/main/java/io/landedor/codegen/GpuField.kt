package io.landedor.codegen

/**
 * Marks a property written by the generated put method. length is the element count of a List.
 */
@kotlin.annotation.Target(AnnotationTarget.PROPERTY)
annotation class GpuField(val length: Int = 1)
